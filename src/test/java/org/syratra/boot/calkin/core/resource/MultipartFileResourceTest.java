/*
 * Checks that Spring's FormHttpMessageConverter can write a MultipartFileResource wrapping an
 * uploaded file as a multipart/form-data part, and that the part keeps the file name, the size and
 * the bytes.
 */
package org.syratra.boot.calkin.core.resource;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.mock.http.MockHttpOutputMessage;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class MultipartFileResourceTest {

    @Test
    void uploadedFileIsForwardedAsMultipartPart() throws Exception {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("file", new MultipartFileResource(new MockMultipartFile("file", "a.txt", "text/plain", "hello".getBytes())));
        MockHttpOutputMessage message = new MockHttpOutputMessage();
        new FormHttpMessageConverter().write(parts, MediaType.MULTIPART_FORM_DATA, message);
        // Content-Length 5 is the byte count of "hello". The expected filename is the upload's
        // original name a.txt, while the part itself is keyed file.
        assertThat(message.getBodyAsString()).contains("filename=\"a.txt\"", "Content-Length: 5", "hello");
    }
}
