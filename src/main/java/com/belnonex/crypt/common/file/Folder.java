package com.belnonex.crypt.common.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * フォルダクラス
 */
public class Folder {
    /** フォルダ */
    private File folder;

    /**
     * フォルダのパスを設定する
     * @param path フォルダのパス(末尾の区切り文字は有無を問わない)
     */
    public void setPath(String path) {
        folder = new File(path);
    }

    /**
     * フォルダ内のファイルを読み込む
     * @param name ファイル名
     * @return ファイルの内容
     * @throws IOException 読み込みエラー
     */
    public byte[] readFile(String name) throws IOException {
        // The name is resolved against the folder from setPath. Before any setPath the folder is
        // null, and java.io.File then takes the name as a path on its own, relative to the working
        // directory.
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    /**
     * フォルダ内にファイルを作成する(既存のファイルは置き換える)
     * @param name ファイル名
     * @param data ファイルの内容
     * @throws IOException 書き込みエラー
     */
    public void writeFile(String name, byte[] data) throws IOException {
        Files.write(new File(folder, name).toPath(), data);
    }

    /**
     * フォルダ内のファイルを検索する
     * @param regex ファイル名の正規表現
     * @param exclude 除外するファイル名
     * @return 最初に一致したファイル(見つからない場合はnull)
     */
    public File searchFile(String regex, String exclude) {
        // listFiles returns null when the path is not a folder or cannot be read; that case is
        // reported as not found.
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            // matches needs the whole name to fit the regex. Folders are skipped, and so is
            // exactly the excluded name.
            if (files[i].isFile() && name.matches(regex) && !name.equals(exclude)) {
                return files[i];
            }
        }
        return null;
    }

    /**
     * フォルダ内のファイルを全て削除する
     */
    public void clear() {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // Only direct entries are removed; a subfolder goes only when it is already empty.
            files[i].delete();
        }
    }
}
