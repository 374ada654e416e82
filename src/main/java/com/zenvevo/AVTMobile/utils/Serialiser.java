package com.zenvevo.AVTMobile.utils;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serializable object in a file of the app's private files directory. A failed write
 * is reported under the owner's class name and otherwise ignored.
 */
public class Serialiser<T> {
    private final String className;
    private final String fileName;

    /**
     * className is used only as the tag for failure reports. fileName is relative to the app's
     * files directory.
     */
    public Serialiser(String className, String fileName) {
        this.className = className;
        this.fileName = fileName;
    }

    public void serialize(T object) {
        // Opening the stream empties the file first, so a failed write can leave a partial file
        // that deserialize later rejects with an IOException.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile()))) {
            out.writeObject(object);
        } catch (IOException e) {
            AvtGoogleAnalitics.trackException(e, className);
        }
    }

    /**
     * Null when nothing has been written yet.
     */
    @SuppressWarnings("unchecked")
    public T deserialize() throws IOException, ClassNotFoundException {
        File file = getFile();
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The cast is unchecked. A stored object of another type fails only where the caller
            // uses it as T.
            return (T) in.readObject();
        }
    }

    private File getFile() {
        // Resolved on every call, and App.getInstance() must already be set.
        return new File(App.getInstance().getFilesDir(), fileName);
    }
}
