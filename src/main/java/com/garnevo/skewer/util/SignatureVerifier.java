/*
 * Reads the signing certificate of an installed package and derives two hashes from it. verify
 * compares a SHA-256 hex of the raw signature bytes, and getPackageFingerprint returns a SHA-1 hex
 * of the parsed X.509 certificate. A package that is missing, or that has anything other than
 * exactly one signature, yields null or an empty string instead of a hash.
 */
package com.garnevo.skewer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.Keep;

import okio.ByteString;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

@Keep
public class SignatureVerifier {

  private static final String TAG = "SignatureVerifier";

  private final Context context;

  public SignatureVerifier(Context context) {
    // Only the application context is kept, so the verifier does not hold on to an activity.
    this.context = context.getApplicationContext();
  }

  public boolean verify(String packageName, String sha256) {
    // okio's hex output is lowercase, so the comparison ignores case. A missing package or one
    // with several signers yields null, which never matches, and a null sha256 argument throws
    // NullPointerException.
    return sha256.equalsIgnoreCase(getPackageSignatureHash(packageName));
  }

  /**
   * 指定パッケージの証明書フィンガープリントを取得する。
   */
  public String getPackageFingerprint(String packageName) {
    Signature signature = getPackageSignature(packageName);
    if (signature == null) {
      return "";
    }

    try {
      CertificateFactory factory =  CertificateFactory.getInstance("X509");
      Certificate cert = factory.generateCertificate(
          new ByteArrayInputStream(signature.toByteArray()));
      if (cert == null) {
        return "";
      }
      byte[] certBytes = cert.getEncoded();
      ByteString certHash = ByteString.of(certBytes);
      // Hashes the certificate's re-encoded form, not the raw signature bytes that the SHA-256
      // path uses.
      return certHash.sha1().hex();
    } catch (CertificateException e) {
      // no-op
    }
    return "";
  }

  /**
   * 指定パッケージの署名ハッシュを取得する。
   */
  String getPackageSignatureHash(String packageName) {
    Signature signature = getPackageSignature(packageName);
    if (signature == null) {
      return null;
    }

    ByteString certBytes = ByteString.of(signature.toByteArray());
    ByteString certHash = certBytes.sha256();
    return certHash.hex();
  }

  /**
   * 指定パッケージアプリの証明書を取得する。
   */
  Signature getPackageSignature(String packageName) {
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pkgInfo = pm.getPackageInfo(
          packageName,
          PackageManager.GET_SIGNATURES);

      // Zero signers and several signers both return null, so a caller never gets one certificate
      // picked out of many.
      if (pkgInfo.signatures.length != 1) {
        return null;
      }
      return pkgInfo.signatures[0];
    } catch (PackageManager.NameNotFoundException e) {
      // no-op
    }
    return null;
  }
}
