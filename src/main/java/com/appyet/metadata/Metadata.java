/*
 * Maps assets/metadata.json onto these public fields with Gson, whose default binding matches JSON
 * keys to field names exactly, letter case included, so the capitalized names must stay as the
 * keys are.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app's configuration, read from assets/metadata.json. Field names are the JSON keys.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked IllegalStateException that keeps
            // the IOException as its cause.
            throw new IllegalStateException("assets/metadata.json cannot be read", e);
        }
    }
}
