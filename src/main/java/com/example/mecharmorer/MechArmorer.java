/*
 * Marks the mod entry class for the id mecharmorer and gives it one shared SLF4J logger under that
 * same name.
 */
package com.example.mecharmorer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraftforge.fml.common.Mod;

/**
 * 机动军械师 主类
 * 配方删除由 MechArmorerTaczRecipeDeleter 的事件订阅类完成，它们通过注解自行注册。
 */
@Mod("mecharmorer")
public class MechArmorer {
    public static final Logger LOGGER = LoggerFactory.getLogger("mecharmorer");
}
