/*
 * Strips recipe JSON files out of the gun packs in the tacz folder under the JVM working
 * directory. Two subscribers call deleteAllTaczRecipes: one on the mod bus at common setup, and
 * one on the Forge bus when the server is about to start. The static alreadyDeleted flag, set once
 * the tacz folder is found, makes the work happen at most once. Folder packs have their recipes
 * directories emptied and recreated. Each top-level zip or jar archive is rewritten through a .tmp
 * file without the entries isRecipeEntry accepts.
 */
package com.example.mecharmorer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * 删除 TACZ 的配方
 * 同时处理文件夹和压缩文件（zip/jar）
 */
public class MechArmorerTaczRecipeDeleter {
    /**
     * Name of the folder looked up under the working directory; the archive scan also runs only in
     * this folder, not in its subfolders.
     */
    private static final String TACZ_DIR = "tacz";
    /**
     * The one pack folder handled by deleteDirRecipes; the subfolder loop skips it by exact name
     * match.
     */
    private static final String TACZ_DEFAULT_GUN = "tacz_default_gun";
    
    /**
     * Set once per JVM run, when the tacz directory has been found. Both event handlers share it,
     * so the cleanup runs at most once, at the first event that finds tacz.
     */
    private static boolean alreadyDeleted = false;

    /**
     * First attempt, made during mod common setup.
     */
    @Mod.EventBusSubscriber(modid = "mecharmorer", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBusHandler {
        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            deleteAllTaczRecipes();
        }
    }

    /**
     * Second chance for the case where the tacz folder did not exist yet at common setup.
     */
    @Mod.EventBusSubscriber(modid = "mecharmorer", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class ForgeBusHandler {
        @SubscribeEvent
        public static void onServerAboutToStart(ServerAboutToStartEvent event) {
            // deleteAllTaczRecipes checks the flag itself; this check only keeps the retry message
            // from being logged when there is nothing to redo.
            if (!alreadyDeleted) {
                MechArmorer.LOGGER.info("机动军械师: 第一次尝试未执行，在 ServerAboutToStart 中重试");
                deleteAllTaczRecipes();
            }
        }
    }

    /**
     * Order matters: the default pack first, then every other subfolder, then archives. A missing
     * tacz folder returns before the flag is set, so the next event tries again.
     */
    public static void deleteAllTaczRecipes() {
        if (alreadyDeleted) {
            MechArmorer.LOGGER.info("机动军械师: 配方已删除过，跳过");
            return;
        }
        MechArmorer.LOGGER.info("机动军械师: 开始删除所有 TACZ 配方");
        
        // The path is resolved against the process working directory, so the folder must sit at
        // user.dir/tacz.
        String workingDir = System.getProperty("user.dir");
        Path taczDir = Paths.get(workingDir, TACZ_DIR);
        
        MechArmorer.LOGGER.info("机动军械师: 工作目录: {}", workingDir);
        
        if (!Files.exists(taczDir)) {
            MechArmorer.LOGGER.warn("机动军械师: 未找到 TACZ 目录: {}", taczDir);
            return;
        }
        // The flag is set before any deletion, so a failure further down is logged but never
        // retried in this run.
        alreadyDeleted = true;
        
        MechArmorer.LOGGER.info("机动军械师: 找到 TACZ 目录: {}", taczDir);
        
        // 列出 tacz 目录下的所有内容
        try (Stream<Path> contents = Files.list(taczDir)) {
            // The listing only feeds the log; any error from it is ignored and does not stop the
            // deletions.
            contents.forEach(p -> {
                MechArmorer.LOGGER.info("机动军械师: tacz目录内容: {}", p.getFileName());
            });
        } catch (Exception e) {
            // 忽略
        }
        
        // 首先处理 tacz_default_gun 文件夹
        Path defaultGunDir = taczDir.resolve(TACZ_DEFAULT_GUN);
        // Only data/tacz/recipes is cleared here; other namespaces inside tacz_default_gun are
        // left alone because the loop below skips this folder.
        deleteDirRecipes(defaultGunDir);
        
        // 删除 tacz 目录下所有其他文件夹的配方
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(taczDir, Files::isDirectory)) {
            for (Path dir : dirs) {
                String dirName = dir.getFileName().toString();
                if (!dirName.equals(TACZ_DEFAULT_GUN)) {
                    deleteAllRecipesInDir(dir);
                }
            }
        } catch (Exception e) {
            MechArmorer.LOGGER.error("机动军械师: 遍历子目录失败: {}", e.getMessage());
        }
        
        // 删除所有压缩文件（zip和jar）的配方
        deleteAllZipRecipes(taczDir);
    }
    
    /**
     * Clears one fixed recipes path. When the path is absent or is a file, it only logs and
     * changes nothing.
     */
    private static void deleteDirRecipes(Path gunPackDir) {
        Path recipesDir = gunPackDir.resolve("data").resolve("tacz").resolve("recipes");
        
        if (Files.exists(recipesDir) && Files.isDirectory(recipesDir)) {
            try {
                // deleteDirectory ignores failed deletes, and createDirectories accepts an
                // existing directory. A partly deleted folder therefore still reports success.
                deleteDirectory(recipesDir.toFile());
                Files.createDirectories(recipesDir);
                MechArmorer.LOGGER.info("机动军械师: 成功删除目录配方: {}", recipesDir);
            } catch (Exception e) {
                MechArmorer.LOGGER.error("机动军械师: 删除目录配方失败: {}", e.getMessage());
            }
        } else {
            MechArmorer.LOGGER.info("机动军械师: 配方目录不存在，跳过: {}", recipesDir);
        }
    }
    
    /**
     * Clears every recipes folder one level under data, and a recipes folder at the pack root. For
     * a pack with data/a/recipes and data/b/recipes, both are emptied, along with pack/recipes if
     * present.
     */
    private static void deleteAllRecipesInDir(Path gunPackDir) {
        Path dataDir = gunPackDir.resolve("data");
        
        if (!Files.exists(dataDir) || !Files.isDirectory(dataDir)) {
            MechArmorer.LOGGER.info("机动军械师: data 目录不存在，跳过: {}", dataDir);
        } else try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(dataDir)) {
            for (Path namespace : namespaces) {
                // Files directly inside data are not namespaces and are passed over.
                if (!Files.isDirectory(namespace)) continue;
                
                Path recipesDir = namespace.resolve("recipes");
                if (Files.exists(recipesDir) && Files.isDirectory(recipesDir)) {
                    try {
                        deleteDirectory(recipesDir.toFile());
                        Files.createDirectories(recipesDir);
                        MechArmorer.LOGGER.info("机动军械师: 成功删除子目录配方: {}", recipesDir);
                    } catch (Exception e) {
                        MechArmorer.LOGGER.error("机动军械师: 删除子目录配方失败: {}", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            MechArmorer.LOGGER.error("机动军械师: 遍历命名空间目录失败: {}", e.getMessage());
        }
        
        // Runs whether or not data existed, because a missing data folder only logs in the branch
        // above.
        Path rootRecipes = gunPackDir.resolve("recipes");
        if (Files.exists(rootRecipes) && Files.isDirectory(rootRecipes)) {
            try {
                deleteDirectory(rootRecipes.toFile());
                Files.createDirectories(rootRecipes);
                MechArmorer.LOGGER.info("机动军械师: 成功删除根目录配方: {}", rootRecipes);
            } catch (Exception e) {
                MechArmorer.LOGGER.error("机动军械师: 删除根目录配方失败: {}", e.getMessage());
            }
        }
    }
    
    /**
     * 删除所有压缩文件（zip和jar）中的配方
     */
    private static void deleteAllZipRecipes(Path taczDir) {
        // Each glob gets its own stream and try block, so an error while listing zip files still
        // lets jar files be processed.
        String[] extensions = {"*.zip", "*.jar"};
        for (String ext : extensions) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(taczDir, ext)) {
                for (Path zipPath : stream) {
                    deleteZipRecipes(zipPath);
                }
            } catch (Exception e) {
                MechArmorer.LOGGER.error("机动军械师: 遍历压缩文件失败 ({}): {}", ext, e.getMessage());
            }
        }
    }
    
    /**
     * 判断是否是配方文件
     */
    private static boolean isRecipeEntry(String entryName) {
        // Only .json names count; a directory entry such as data/tacz/recipes/ ends in a slash and
        // is kept. For example, data/tacz/recipes/ak.json matches through /recipes/, and
        // recipes/x.json matches through the prefix. data/tacz/recipe_filters/x.json matches
        // neither and is kept.
        if (!entryName.endsWith(".json")) return false;
        // 路径中包含 /recipes/
        if (entryName.contains("/recipes/")) return true;
        // 路径以 recipes/ 开头
        if (entryName.startsWith("recipes/")) return true;
        return false;
    }
    
    /**
     * 创建新的ZIP文件，过滤掉配方条目
     */
    private static void deleteZipRecipes(Path zipPath) {
        if (!Files.exists(zipPath)) return;
        
        String fileName = zipPath.getFileName().toString();
        MechArmorer.LOGGER.info("机动军械师: 检查压缩文件: {}", fileName);
        
        // The temporary file sits beside the original, so the later move stays within one
        // directory.
        Path outputZip = zipPath.getParent().resolve(fileName + ".tmp");
        int deletedCount = 0;
        boolean modified = false;
        
        try {
            try (FileInputStream fis = new FileInputStream(zipPath.toFile());
                 BufferedInputStream bis = new BufferedInputStream(fis);
                 ZipInputStream zis = new ZipInputStream(bis);
                 FileOutputStream fos = new FileOutputStream(outputZip.toFile());
                 BufferedOutputStream bos = new BufferedOutputStream(fos);
                 ZipOutputStream zos = new ZipOutputStream(bos)) {
                
                // The whole archive is read into memory before anything is written, so memory use
                // grows with its uncompressed size.
                List<ZipEntryInfo> entries = new ArrayList<>();
                ZipEntry entry;
                byte[] buf = new byte[8192];
                
                // 读取所有条目
                while ((entry = zis.getNextEntry()) != null) {
                    String name = entry.getName();
                    boolean isDir = entry.isDirectory();
                    // Directory entries keep null data and are written back as empty entries.
                    byte[] data = null;
                    
                    if (!isDir) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int len;
                        // read returns -1 at the end of the current entry, which ends the copy for
                        // that entry.
                        while ((len = zis.read(buf)) > 0) {
                            baos.write(buf, 0, len);
                        }
                        data = baos.toByteArray();
                    }
                    entries.add(new ZipEntryInfo(name, isDir, data));
                    zis.closeEntry();
                }
                
                // 写入过滤后的条目
                for (ZipEntryInfo info : entries) {
                    if (isRecipeEntry(info.name)) {
                        // 跳过配方条目
                        deletedCount++;
                        modified = true;
                        MechArmorer.LOGGER.info("机动军械师: 删除配方: {}", info.name);
                    } else {
                        // 保留非配方条目
                        ZipEntry newEntry = new ZipEntry(info.name);
                        zos.putNextEntry(newEntry);
                        if (!info.isDir && info.data != null) {
                            zos.write(info.data);
                        }
                        zos.closeEntry();
                    }
                }
            }
            
            // 如果有修改，替换原文件
            if (modified) {
                // 先将原文件重命名为备份
                Path backupPath = zipPath.getParent().resolve(fileName + ".old");
                // REPLACE_EXISTING lets a leftover .old file from an earlier run be overwritten
                // instead of making the move fail.
                Files.move(zipPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
                
                // 将临时文件重命名为原文件名
                Files.move(outputZip, zipPath, StandardCopyOption.REPLACE_EXISTING);
                
                // 尝试删除备份（可能失败，不影响功能）
                try {
                    // Once the new file is in place, the original is no longer needed under its
                    // backup name.
                    Files.deleteIfExists(backupPath);
                } catch (IOException e) {
                    // 备份文件删不掉没关系
                    MechArmorer.LOGGER.warn("机动军械师: 无法删除备份文件: {}", backupPath);
                }
                
                MechArmorer.LOGGER.info("机动军械师: 更新压缩文件成功: {}, 删除配方数: {}", fileName, deletedCount);
            } else {
                // 没有修改，删除临时文件
                Files.deleteIfExists(outputZip);
                MechArmorer.LOGGER.info("机动军械师: 压缩文件中没有找到配方: {}", fileName);
            }
            
        } catch (Exception e) {
            // Any read, write or move error lands here; the temporary file is removed so no
            // partial archive is left behind.
            MechArmorer.LOGGER.error("机动军械师: 删除压缩文件配方失败 [{}]: {}", fileName, e.toString());
            try {
                Files.deleteIfExists(outputZip);
            } catch (IOException ex) {
                // 忽略
            }
        }
    }
    
    /**
     * Holds one archive entry read in full, so the input can be consumed completely before
     * filtering and writing.
     */
    private static class ZipEntryInfo {
        final String name;
        final boolean isDir;
        final byte[] data;
        
        ZipEntryInfo(String name, boolean isDir, byte[] data) {
            this.name = name;
            this.isDir = isDir;
            this.data = data;
        }
    }

    /**
     * Deletes depth-first so each folder is already empty when its own delete runs. listFiles
     * returns null for a non-directory or an I/O error, and every delete result is ignored.
     */
    private static void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }
}
