/*
 * Signs a PDF with a visible image wherever a keyword appears.
 */
package com.talrinor.aks.pdf;

public interface PDFSignerService {
	
	public byte[] signPdf(byte[] pfx, String passwd, byte[] srcPdf, byte[] png, String keyword, boolean is_all, int page) throws Exception;
}
