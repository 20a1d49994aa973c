/*
 * Reads the builder's summary cache, the file summary-cache.txt of the build's temporary folder.
 * Each line is "file|type|id|name", with an empty id where the object has none; lines of one file
 * make one FileSummaryInfo. A line "file|include|other" records that file includes the file other.
 */
package com.sun.idm.ide.cbe.builder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the summary cache.
 */
public final class FileSummaryCacheManager {
    public static final String CACHE_FILE = "summary-cache.txt";

    private FileSummaryCacheManager() {
    }

    /**
     * The summaries of the files that include no other, or null when the cache can't be read.
     */
    public static List<FileSummaryInfo> loadCache(File tmpDir) {
        Map<String, FileSummaryInfo> files = new LinkedHashMap<String, FileSummaryInfo>();
        List<String> included = new ArrayList<String>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(tmpDir, CACHE_FILE)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\\|", -1);
                if (f.length < 3) {
                    continue;
                }
                if ("include".equals(f[1])) {
                    file(files, f[0]).getObjectsAndIncludes().add(file(files, f[2]));
                    included.add(f[2]);
                } else if (f.length == 4) {
                    file(files, f[0]).getObjectsAndIncludes().add(new ObjectSummaryInfo(f[1], f[2].isEmpty() ? null : f[2], f[3]));
                }
            }
        } catch (IOException e) {
            return null;
        }
        files.keySet().removeAll(included);
        return new ArrayList<FileSummaryInfo>(files.values());
    }

    private static FileSummaryInfo file(Map<String, FileSummaryInfo> files, String path) {
        FileSummaryInfo info = files.get(path);
        if (info == null) {
            info = new FileSummaryInfo(path);
            files.put(path, info);
        }
        return info;
    }
}
