package com.alvilin.expimp.pack;

import com.alvilin.core.TeamWorksException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A deployment package: a zip file with the descriptor package.xml, the objects under objects/ and the
 * toolkits it carries as nested packages under toolkits/.
 */
public class ExportImportPackage {
    private final File file;

    public ExportImportPackage(File file) {
        this.file = file;
    }

    /**
     * Each call opens a new stream over the file. The reader consumes all of it and closes it
     * before returning.
     */
    public ExportImportPackageReader createReader() throws TeamWorksException {
        try {
            return new ExportImportPackageReader(new FileInputStream(file));
        } catch (IOException e) {
            throw new TeamWorksException("Cannot read the package " + file + ": " + e.getMessage(), e);
        }
    }
}
