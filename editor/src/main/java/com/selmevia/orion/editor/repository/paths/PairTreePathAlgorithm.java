package com.selmevia.orion.editor.repository.paths;

import java.io.File;

/**
 * The pair-tree layout of the repository: an id is cut into pieces of pairLength characters, one
 * folder each, and the object's files sit in "obj" below the last one; e.g. id 12345 with pair
 * length 2 under Record gives Record/12/34/5/obj.
 */
public class PairTreePathAlgorithm {

    public static final String OBJECT_DIR = "obj";

    public static File formatToPath(String basePath, int pairLength, String typeName, String id, boolean mkDirs) throws Exception {
        if (id == null || id.isEmpty() || pairLength < 1) {
            throw new Exception("no pair-tree path for id '" + id + "'");
        }
        File dir = typeName == null ? new File(basePath) : new File(basePath, typeName);
        for (int i = 0; i < id.length(); i += pairLength) {
            dir = new File(dir, id.substring(i, Math.min(id.length(), i + pairLength)));
        }
        dir = new File(dir, OBJECT_DIR);
        if (mkDirs && !dir.isDirectory() && !dir.mkdirs()) {
            throw new Exception("cannot create " + dir);
        }
        return dir;
    }
}
