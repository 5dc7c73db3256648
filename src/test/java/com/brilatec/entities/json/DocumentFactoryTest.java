package com.brilatec.entities.json;

import static org.junit.Assert.assertEquals;

import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localDocumentSurvivesItsCacheFileWithItsExtraData() throws Exception {
        DefaultLocalDocument doc = new DefaultLocalDocument();
        doc.setTitle("Moby Dick");
        doc.setAuthor("Herman Melville");
        doc.setFormat(Document.Format.EPUB);
        doc.setSize(1234L);
        doc.set("shelf", "classics");
        File file = tmp.newFile("doc.json");

        DocumentFactory.writeLocalDocumentToJSONFile(doc, file);
        LocalDocument back = DocumentFactory.getLocalDocumentFromJSONFile(file);

        assertEquals("Moby Dick", back.getTitle());
        assertEquals("Herman Melville", back.getAuthor());
        assertEquals(Document.Format.EPUB, back.getFormat());
        assertEquals(1234L, back.getSize());
        assertEquals("classics", back.get("shelf"));
        assertEquals("1", back.get(DocumentFactory.KEY_FORMAT_VERSION));
    }
}
