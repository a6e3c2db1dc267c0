/*
 * Adapts an uploaded multipart file to Spring's Resource abstraction so that code expecting a
 * Resource can read it. Each method delegates to the wrapped file, which is set once at
 * construction and can never be null. Equality and hashing both follow the wrapped file.
 */
package org.syratra.boot.calkin.core.resource;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.springframework.core.io.AbstractResource;
import org.springframework.web.multipart.MultipartFile;

/**
 * MultipartFile资源
 *
 */
public class MultipartFileResource extends AbstractResource {

    private MultipartFile multipartFile;

    public MultipartFileResource(final MultipartFile multipartFile) {
        if (multipartFile == null) {
            throw new NullPointerException("multipartFile is null");
        }
        this.multipartFile = multipartFile;
    }

    @Override
    public boolean exists() {
        // Always true, whatever the content: an empty upload still exists, but isReadable returns
        // false for it.
        return true;
    }

    @Override
    public boolean isReadable() {
        return !multipartFile.isEmpty();
    }

    @Override
    @Nonnull
    public String getDescription() {
        return "MultipartFile[" + multipartFile + "]";
    }

    @Override
    @Nonnull
    public InputStream getInputStream() throws IOException {
        return multipartFile.getInputStream();
    }

    @Override
    public long contentLength() throws IOException {
        return multipartFile.getSize();
    }

    @Override
    public String getFilename() {
        return multipartFile.getOriginalFilename();
    }

    @Override
    public boolean equals(final Object obj) {
        // Two wrappers are equal only when their wrapped files are equal, which keeps this
        // consistent with hashCode delegating to the same object.
        return (obj == this || (obj instanceof MultipartFileResource && multipartFile
                .equals(((MultipartFileResource) obj).multipartFile)));
    }

    @Override
    public int hashCode() {
        return multipartFile.hashCode();
    }

}
