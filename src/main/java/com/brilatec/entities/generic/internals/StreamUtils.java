package com.brilatec.entities.generic.internals;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Reads and writes the JSON cache files of the documents, as UTF-8 text.
 */
public class StreamUtils {

    private static final String ENCODING = "UTF-8";

    public static String readFromFile(File file) throws IOException {
        return FileUtils.readFileToString(file, ENCODING);
    }

    public static void writeToFile(String content, File file) throws IOException {
        FileUtils.writeStringToFile(file, content, ENCODING);
    }
}
