package com.caltania.container;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/// a container is one folder (holding .wine/drive_c and .cache) plus its data, the extras,
/// which saveData() keeps in the file .container inside that folder.
public class Container {
    private final File rootDir;
    private final JSONObject extras;

    public Container(File rootDir) {
        this.rootDir = rootDir;
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8))
                    .getJSONObject("extras");
        } catch (IOException | JSONException e) {
            // a new container, or one never saved
            data = new JSONObject();
        }
        extras = data;
    }

    public File getRootDir() {
        return rootDir;
    }

    /// a null value removes the extra.
    public void putExtra(String name, String value) {
        try {
            if (value == null) extras.remove(name);
            else extras.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void saveData() {
        rootDir.mkdirs();
        try {
            Files.write(dataFile().toPath(), new JSONObject().put("extras", extras).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private File dataFile() {
        return new File(rootDir, ".container");
    }
}
