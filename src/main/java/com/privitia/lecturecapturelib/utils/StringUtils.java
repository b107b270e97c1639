/*
 * String helpers that extract a lowercase extension from a path or URL, test whether text parses
 * with Gson, capitalise words, and map null to an empty string.
 */
package com.privitia.lecturecapturelib.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class StringUtils {
    /**
     * Drops any query, takes the text after the last dot, and cuts it at the first % or /.
     * "a/b.MP4?x=1" gives "mp4", and "dir.v2/file" gives "v2". A path with no dot returns null.
     */
    public static String FileExt(String path){
        if (path.contains("?")){
            path = path.substring(0,path.indexOf("?"));
        }
        if (path.lastIndexOf(".")==-1)
            return null;
        else
        {
            String ext = path.substring(path.lastIndexOf(".")+1);

            if (ext.contains("%")){
        		ext = ext.substring(0,ext.indexOf("%"));
        	}
        	if (ext.contains("/")){
        		ext = ext.substring(0,ext.indexOf("/"));
        	}
        	ext = ext.toLowerCase();
            return ext;
        }

    }

    public static boolean validJson(String description) {
        try {
            // Gson returns null for null input without throwing, so null counts as valid.
            new Gson().fromJson(description, Object.class);
            return true;
        } catch(JsonSyntaxException ex) {
            return false;
        }
    }


    /**
     * Words that are already all uppercase stay unchanged; other words get an uppercase first
     * letter and a lowercase rest, so "hello WORLD" gives "Hello WORLD". A space is appended until
     * the output length matches the input length, which keeps runs of inner spaces.
     */
    public static String toCamelCase(final String init) {
        if (init == null)
            return null;

        final StringBuilder ret = new StringBuilder(init.length());

        for (final String word : init.split(" ")) {
            if (!word.isEmpty()) {
                if (!word.equals(word.toUpperCase())) {
                    ret.append(word.substring(0, 1).toUpperCase());
                    ret.append(word.substring(1).toLowerCase());
                } else {
                    ret.append(word);
                }
            }
            if (!(ret.length() == init.length()))
                ret.append(" ");
        }

        return ret.toString();
    }

    public static String prepare(String s) {
        if (s == null) return "";
        return s;
    }
}
