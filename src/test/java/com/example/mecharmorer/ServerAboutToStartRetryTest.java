/*
 * Checks that when the tacz folder is missing at common setup, the deleter cleans it at
 * ServerAboutToStart instead. It also checks that once a pass has run, a later direct call leaves
 * new recipe files alone.
 */
package com.example.mecharmorer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** The retry at ServerAboutToStart when tacz was missing at common setup; a JVM of its own. */
class ServerAboutToStartRetryTest {
    @TempDir
    Path game;

    @Test
    void retriesOnceTaczAppears() throws Exception {
        System.setProperty("user.dir", game.toString());
        Path tacz = game.resolve("tacz");
        // With no tacz folder yet, common setup must not create one.
        MechArmorerTaczRecipeDeleter.ModBusHandler.onCommonSetup(new FMLCommonSetupEvent());
        assertTrue(Files.notExists(tacz));

        Path recipes = Files.createDirectories(tacz.resolve("pack/data/pack/recipes"));
        Files.writeString(recipes.resolve("a.json"), "{}");
        MechArmorerTaczRecipeDeleter.ForgeBusHandler.onServerAboutToStart(new ServerAboutToStartEvent());
        assertTrue(Files.notExists(recipes.resolve("a.json")));

        Files.writeString(recipes.resolve("b.json"), "{}");
        // b.json survives, so deleteAllTaczRecipes does nothing after a pass has already cleaned
        // the folder.
        MechArmorerTaczRecipeDeleter.deleteAllTaczRecipes();
        assertTrue(Files.exists(recipes.resolve("b.json")));
    }
}
