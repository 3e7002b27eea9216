import com.talrinor.aks.pdf.PDFSignerServiceImpl;
import com.talrinor.aks.pdf.util.PKCS12Keystore;
import com.talrinor.aks.security.api.CryptoClientService;
import com.talrinor.aks.security.api.CryptoClientServiceImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Signs a PDF with a visible seal at a keyword, then sends a line of text through a digital
 * envelope to the keystore's own certificate and back.
 *
 * Usage: Example PFX PASSWORD IN.pdf SEAL.png KEYWORD OUT.pdf
 */
public class Example {
    public static void main(String[] args) throws Exception {
        byte[] pfx = Files.readAllBytes(Path.of(args[0]));
        String password = args[1];

        byte[] signed = new PDFSignerServiceImpl().signPdf(pfx, password, Files.readAllBytes(Path.of(args[2])),
                Files.readAllBytes(Path.of(args[3])), args[4], true, 1);
        Files.write(Path.of(args[5]), signed);
        System.out.println("signed PDF written to " + args[5]);

        PKCS12Keystore keystore = PKCS12Keystore.getInstance(pfx, password);
        CryptoClientService crypto = new CryptoClientServiceImpl();
        String cert = Base64.getEncoder().encodeToString(keystore.getCert().getEncoded());
        String envelope = crypto.encryptEnvelop(cert, "Hello from the envelope".getBytes(StandardCharsets.UTF_8));
        byte[] opened = Base64.getDecoder().decode(crypto.decryptEnvelop(keystore, envelope));
        System.out.println(new String(opened, StandardCharsets.UTF_8));
    }
}
