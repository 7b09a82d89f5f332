/*
 * Small working replacement for the maker's intent parser (not available here): reads a file or content
 * URI from a VIEW (or SEND) intent and the name of a legacy launcher shortcut.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class IntentParser
{
    public static class Result
    {
        public boolean hasData = false;
        public Uri uri;
        public File file;
        public String source;
        public boolean hasShortcut = false;
        public String title = "";
        public String subtitle = "";
    }

    public static Result parse(Context context, Intent intent)
    {
        Result result = new Result();
        if (intent == null)
        {
            return result;
        }
        Uri uri = intent.getData();
        if (Intent.ACTION_SEND.equals(intent.getAction()))
        {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri != null && (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction())))
        {
            result.hasData = true;
            result.uri = uri;
            if ("file".equals(uri.getScheme()) && uri.getPath() != null)
            {
                result.file = new File(uri.getPath());
            }
            String path = uri.getPath();
            result.source = path != null && path.toLowerCase().endsWith(".amk") ? "amk" : "file";
        }
        String name = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (name != null)
        {
            result.hasShortcut = true;
            result.title = name;
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            result.subtitle = text == null ? "" : text;
        }
        return result;
    }
}
