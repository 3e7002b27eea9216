/*
 * Finds where a keyword is drawn in a PDF by running iText's content parser over a page range and
 * recording the baseline box and page of every text chunk that contains it. The static entry point
 * creates a fresh instance per call because the page loop counter lives in an instance field that
 * the anonymous listener reads.
 */
package com.talrinor.aks.pdf.util;

import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.util.ArrayList;
import java.util.List;

public class PDFUtil {
	
	/**
	 * Holds the current page for the loop; it is a field rather than a local because the anonymous
	 * RenderListener cannot read a changing local variable.
	 */
	private int cursorPage;

	public static List<Float[]> getSignLocate(byte[] pdf, String keyword, boolean is_all, int page){
		PDFUtil pdfUtil = new PDFUtil();
		return pdfUtil.searchLocation(pdf, keyword, is_all, page);
	}
	
	public List<Float[]> searchLocation(byte[] pdf, final String keyWord, final boolean is_all, final int page){
		final List<Float[]> signLocateList = new ArrayList<Float[]>();
        try {
            PdfReader pdfReader = new PdfReader(pdf);
            int pageNum = pdfReader.getNumberOfPages();
            // A page below 1 or past the last page returns the empty list without parsing.
            if(page <=0 || page> pageNum) return signLocateList;
            PdfReaderContentParser pdfReaderContentParser = new PdfReaderContentParser(pdfReader);
            int startPage = page;
            // With is_all set, the scan runs from page to the last page, not from page 1;
            // otherwise only page itself is scanned.
            int endPage=is_all?pageNum:page;
            for(cursorPage=startPage;cursorPage<=endPage;cursorPage++){
                pdfReaderContentParser.processContent(cursorPage, new RenderListener() {

					@Override
					public void renderText(TextRenderInfo renderInfo) {
						String text = renderInfo.getText();
                        // Matching is done per text chunk reported by the parser, and a chunk
                        // containing the keyword twice is recorded once.
                        if (null != text && text.contains(keyWord)) {
                            Rectangle2D.Float boundingRectange = renderInfo.getBaseline().getBoundingRectange();
                            Float[] signLocateArrs = new Float[]{boundingRectange.x, boundingRectange.y, boundingRectange.width, boundingRectange.height,(float) cursorPage};
                            signLocateList.add(signLocateArrs);
                        }
					}

					@Override
					public void renderImage(ImageRenderInfo renderInfo) {}

					@Override
					public void endTextBlock() {}

					@Override
					public void beginTextBlock() {}
               });
           }
        } catch (Exception e) {
            // Errors are printed, and whatever was collected before the failure is returned.
            e.printStackTrace();
        }
        return signLocateList;
	}
}
