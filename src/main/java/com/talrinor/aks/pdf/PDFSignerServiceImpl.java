/*
 * Places one visible, image-based digital signature next to each occurrence of a keyword in a PDF.
 * The public method finds the keyword positions through PDFUtil, prepares the PNG with
 * ImageTransparency and opens the PKCS#12 store once. It then feeds the PDF through the static
 * signPdf one location at a time, each pass signing the output of the previous one. Each pass
 * appends an incremental revision holding a SHA-256 detached CMS signature, timestamped through a
 * TSA client configured from system properties.
 */
package com.talrinor.aks.pdf;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;
import com.talrinor.aks.pdf.util.ImageTransparency;
import com.talrinor.aks.pdf.util.PDFUtil;
import com.talrinor.aks.pdf.util.PKCS12Keystore;
import com.talrinor.aks.pdf.util.TSAClientImpl;

import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PDFSignerServiceImpl implements PDFSignerService {

	@Override
	public byte[] signPdf(byte[] pfx, String passwd, byte[] srcPdf,
			byte[] png, String keyword, boolean is_all, int page)
			throws Exception {
		// Each entry is {x, y, width, height, page} of a matching text chunk; an out-of-range page
		// or a parse failure yields an empty list.
		List<Float[]> signLocateList = PDFUtil.getSignLocate(srcPdf, keyword, is_all, page);
		if(signLocateList != null && !signLocateList.isEmpty()) {
			// The image and keystore are built once and reused for every location in the loop.
			byte[] transparencyImage = ImageTransparency.transparencyImage(png);
			Image png_sign = Image.getInstance(transparencyImage);
			PKCS12Keystore pkcs12Keystore = PKCS12Keystore.getInstance(pfx,passwd);
			// Starts from the source bytes; each iteration replaces signPdf with the newly signed
			// document, so with three matches the result carries three signatures in successive
			// revisions.
			byte[] signPdf=srcPdf;
			for(Float[] location:signLocateList){
				signPdf = PDFSignerServiceImpl.signPdf(signPdf, png_sign, location, pkcs12Keystore);
			}
			return signPdf;
		}
		// Reached when no location was found, including when page lies outside the document.
		throw new RuntimeException(keyword+" not found.");
	}
	
	 /**
     * 签署PDF
     */
    public static byte[] signPdf(byte[] pdf, Image png, Float[] location, PKCS12Keystore pkcs12Keystore){
        byte[] signPdf = null;
        PdfReader reader =null;
        ByteArrayOutputStream out= null;
        try{
                reader = new PdfReader(pdf); 
                out = new ByteArrayOutputStream();
                // Append mode (last argument true) writes the signature as an incremental update,
                // so signatures added by earlier loop passes remain intact.
                PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0',null,true);
                PdfSignatureAppearance signApp = stamper.getSignatureAppearance();
                signApp.setSignatureGraphic(png);
                signApp.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                // The image is scaled by 1/1.46 and the rectangle is centred on the text box: with
                // x=100, y=200, width=40, height=10 and a 146x73 image, the scaled size is 100x50,
                // giving llx=70, urx=170, lly=180, ury=230, centred on (120, 205) like the text.
                float pngWidth = png.getWidth()/1.46f;
                float pngHeight = png.getHeight()/1.46f;
                //签章位置
                float llx = location[0]-(pngWidth-location[2])*0.5f;
                float lly = location[1] -(pngHeight-location[3])*0.5f;
                float urx = location[0]+(pngWidth+location[2])*0.5f;
                float ury = location[1]+(pngHeight+location[3])*0.5f;
                Rectangle rect = new Rectangle(llx, lly, urx, ury);
                
                // location[4] carries the page number as a float; a null field name lets iText
                // create a new signature field.
                signApp.setVisibleSignature(rect, location[4].intValue(), null);

                //调用摘要器
                ExternalDigest externalDigest = new BouncyCastleDigest();

                // Signs with SHA-256 through the provider the keystore was loaded with, which is
                // the BouncyCastle provider registered by PKCS12Keystore.
                ExternalSignature externalSignature = new PrivateKeySignature(pkcs12Keystore.getPrivateKey(),"SHA-256",pkcs12Keystore.getProvider().getName());
				Certificate[] chain = pkcs12Keystore.getChain();
                //CRL的帮助器类
                Collection<CrlClient> crlList = new ArrayList<CrlClient>();

                // The CRL list stays empty, so only the OCSP and TSA clients are passed as
                // revocation and timestamp sources.
                OcspClient ocspClient = new OcspClientBouncyCastle(null);
                TSAClient tsaClient = getTSAClient();
                // Zero lets MakeSignature estimate the space reserved for the signature itself;
                // CMS selects a plain CMS rather than a CAdES signature.
                int estimatedSize = 0;
                MakeSignature.CryptoStandard sigtype = MakeSignature.CryptoStandard.CMS;
                MakeSignature.signDetached(signApp, externalDigest, externalSignature, chain, crlList, ocspClient, tsaClient, estimatedSize, sigtype);
                signPdf = out.toByteArray();
        
                if (reader != null) {
                    reader.close();
                }
                if (out != null) {
                    out.close();
                }
        }catch(Exception e){
            // Any failure, including keystore or TSA errors, surfaces as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
        return signPdf;
    }
    
    /**
     * Builds a fresh client on each call from the system properties aks.tsa.url, aks.tsa.appId and
     * aks.tsa.appSecret, using built-in defaults when a property is unset.
     */
    private static TSAClient getTSAClient(){
    	return new TSAClientImpl(System.getProperty("aks.tsa.url", "http://tsa.example:8001/j/tsa"),
    			System.getProperty("aks.tsa.appId", "YOUR_APP_ID"), System.getProperty("aks.tsa.appSecret", "YOUR_APP_SECRET"));
    }
	
	
}
