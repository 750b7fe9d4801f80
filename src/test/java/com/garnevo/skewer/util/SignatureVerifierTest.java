/*
 * Tests that SignatureVerifier matches a package's signing certificate against a SHA-256 hex
 * string and reports its fingerprint. Packages are registered in Robolectric's package manager
 * with one or more copies of a fixed self-signed certificate. The tests also show that an unknown
 * package, or one with more than one signer, gives false and an empty string rather than an error.
 */
package com.garnevo.skewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    /** A self-signed certificate (CN=a) made with keytool; its fingerprints are keytool's. */
    private static final String CERT = "MIIBMTCB2KADAgECAgkAwSyGuTgxfoMwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBYTAgFw0yNjEyMTYwNTA5MDZaGA8y"
            + "MTI2MTEyMjA1MDkwNlowDDEKMAgGA1UEAxMBYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABBjbgbU0GmV3MHIcdTSY0gH69vST"
            + "tFDc6sjkVMhQqcRCG0Wl9qExZZcRcNtrUrDfk6HyxbP23/rAPdtOAzk8w7WjITAfMB0GA1UdDgQWBBRSIApv55otyZBvt3fcUP9k"
            + "pa+ShzAKBggqhkjOPQQDAgNIADBFAiA71Nklmcf1iJb7b/7Ob1fePy42PKPgxdEc8v+mdT2dswIhAIDxYw3Q7W7hZHk6hHiXJP3g"
            + "TN5nKxu1KzH39ojumr43";
    /**
     * Lowercase hex of the certificate's SHA-256 digest, the form verify is checked against.
     */
    private static final String SHA256 = "ca0a53ba0a045872340ae6ac86601db42e33027c81da3b67f996b4d4e17db544";

    /**
     * Registers a package whose signatures array holds the same certificate signers times, so a
     * count of 2 gives a package with two signers.
     */
    private static void install(String packageName, int signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[signers];
        for (int i = 0; i < signers; i++) {
            info.signatures[i] = new Signature(Base64.decode(CERT, Base64.DEFAULT));
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void verifiesAndFingerprintsSingleSignerPackage() {
        install("com.example.partner", 1);
        SignatureVerifier verifier = new SignatureVerifier(RuntimeEnvironment.getApplication());
        // Upper-casing the expected value still matches, so the hex comparison ignores case.
        assertTrue(verifier.verify("com.example.partner", SHA256.toUpperCase()));
        // Swapping the letter c for d changes several digits, so the digest no longer matches.
        assertFalse(verifier.verify("com.example.partner", SHA256.replace('c', 'd')));
        // The fingerprint is 40 hex digits, the length of a SHA-1 digest, and is not the SHA-256
        // value that verify takes.
        assertEquals("0830a0373e721d065bd00d197aa2e176a1f77599", verifier.getPackageFingerprint("com.example.partner"));
    }

    @Test
    public void unknownPackageOrSeveralSignersGiveFalseAndEmpty() {
        install("com.example.twosigners", 2);
        SignatureVerifier verifier = new SignatureVerifier(RuntimeEnvironment.getApplication());
        // A package that was never installed and a package with two signers fail in the same way.
        for (String packageName : new String[] {"com.example.missing", "com.example.twosigners"}) {
            assertFalse(packageName, verifier.verify(packageName, SHA256));
            // The failure value is an empty string, not null.
            assertEquals(packageName, "", verifier.getPackageFingerprint(packageName));
        }
    }
}
