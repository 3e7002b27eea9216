/*
 * Tests PDFSignerServiceImpl.signPdf end to end on a two-page PDF built with iText, where both
 * pages hold the keyword, using a red-disc PNG as the seal. A time-stamp server from TsaStub is
 * started once for the class, and signing is pointed at it through the system property
 * aks.tsa.url. Every signature found is checked for a valid signature, a matching time-stamp
 * imprint and a token from that server. Other tests cover a missing keyword, a page out of range,
 * an unreachable time-stamp URL and the seal's background turning transparent.
 */
package com.talrinor.aks.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.talrinor.aks.TestKeys;
import com.talrinor.aks.pdf.util.ImageTransparency;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tsa.TsaStub;

public class PDFSignerServiceTest {

    private static final String KEYWORD = "SEAL-HERE";
    private static TsaStub tsa;
    private final PDFSignerService signer = new PDFSignerServiceImpl();

    @BeforeClass
    public static void startTsa() throws Exception {
        tsa = new TsaStub(0);
        // The URL is built from the port the server reports, so the tests need no fixed port.
        System.setProperty("aks.tsa.url", "http://127.0.0.1:" + tsa.getPort() + "/");
    }

    @AfterClass
    public static void stopTsa() {
        // Clearing the property before stopping the server keeps later test classes in the same
        // JVM from reaching a closed port.
        System.clearProperty("aks.tsa.url");
        tsa.stop();
    }

    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        // The keyword appears on both pages, giving signing two places to find: page 1 and page 2.
        document.add(new Paragraph("Page one, sign at " + KEYWORD));
        document.newPage();
        document.add(new Paragraph("Page two, sign at " + KEYWORD));
        document.close();
        return out.toByteArray();
    }

    private static byte[] seal() throws Exception {
        // A white background with a red disc: pixel (2,2) is white and (60,60) is red, the two
        // points sealBackgroundBecomesTransparent probes.
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        g.setColor(Color.RED);
        g.fillOval(10, 10, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The pages of the signatures, each checked to verify and to hold a time stamp from the stand-in. */
    private static List<Integer> verifiedSignaturePages(byte[] signed) throws Exception {
        AcroFields fields = new PdfReader(signed).getAcroFields();
        List<Integer> pages = new ArrayList<Integer>();
        for (String name : fields.getSignatureNames()) {
            PdfPKCS7 pkcs7 = fields.verifySignature(name);
            // verify checks the signed digest against the document. verifyTimestampImprint checks
            // that the token's imprint matches this signature.
            assertTrue(pkcs7.verify());
            assertTrue(pkcs7.verifyTimestampImprint());
            assertTrue(pkcs7.getTimeStampToken().getSID().getIssuer().toString().contains("TSA stand-in"));
            // The page is taken from the field's first widget position, and the list follows the
            // order of getSignatureNames.
            pages.add(fields.getFieldPositions(name).get(0).page);
        }
        return pages;
    }

    @Test
    public void signsEachPlaceOfTheKeywordWithATimeStamp() throws Exception {
        // As the assertions show, true with 1 signs every place the keyword appears, giving pages
        // [1, 2], while false with 2 signs only page 2.
        byte[] signedAll = signer.signPdf(TestKeys.RSA_PFX, TestKeys.PASSWORD, pdf(), seal(), KEYWORD, true, 1);
        assertEquals(Arrays.asList(1, 2), verifiedSignaturePages(signedAll));
        byte[] signedOne = signer.signPdf(TestKeys.RSA_PFX, TestKeys.PASSWORD, pdf(), seal(), KEYWORD, false, 2);
        assertEquals(Arrays.asList(2), verifiedSignaturePages(signedOne));
    }

    @Test
    public void missingKeywordOrPageOutOfRangeIsNotFound() throws Exception {
        // A keyword that does not appear raises a RuntimeException whose message is the keyword
        // followed by " not found.".
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> signer.signPdf(TestKeys.RSA_PFX, TestKeys.PASSWORD, pdf(), seal(), "ABSENT", true, 1));
        assertEquals("ABSENT not found.", missing.getMessage());
        // Page 3 of a two-page document gives the same "not found" message, so a page out of range
        // is reported like a missing keyword.
        RuntimeException outOfRange = assertThrows(RuntimeException.class,
                () -> signer.signPdf(TestKeys.RSA_PFX, TestKeys.PASSWORD, pdf(), seal(), KEYWORD, false, 3));
        assertEquals(KEYWORD + " not found.", outOfRange.getMessage());
    }

    @Test
    public void unreachableTsaIsAnError() throws Exception {
        int closedPort;
        // The socket is bound to a free port and closed at once, leaving a port with no listener,
        // so the time-stamp request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("aks.tsa.url", "http://127.0.0.1:" + closedPort + "/");
        try {
            assertThrows(Exception.class, () -> signer.signPdf(TestKeys.RSA_PFX, TestKeys.PASSWORD, pdf(), seal(), KEYWORD, true, 1));
        } finally {
            // The finally block restores the server URL even when the assertion fails, so the
            // other tests in the class still get time stamps.
            System.setProperty("aks.tsa.url", "http://127.0.0.1:" + tsa.getPort() + "/");
        }
    }

    @Test
    public void sealBackgroundBecomesTransparent() throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(ImageTransparency.transparencyImage(seal())));
        // Shifting right by 24 with >>> extracts the alpha byte of the ARGB pixel, and 0 means the
        // white corner is now fully transparent.
        assertEquals(0, image.getRGB(2, 2) >>> 24);
        // 0xFFFF0000 is fully opaque pure red: the disc keeps both its colour and its opacity.
        assertEquals(0xFFFF0000, image.getRGB(60, 60));
    }
}
