package com.garnevo.account.shared.jwt;

import com.b.b.c.a_2;
import com.b.b.d.b_2;
import com.b.b.d.c_2;
import com.b.b.f;
import com.b.b.v;

import java.io.IOException;
import java.util.Date;

/**
 * Maps fields to the claim names iss, sub, aud, iat, exp, code_verifier and jti.
 */
public class XflagAccountClaim_StaticGsonTypeAdapter extends v<XflagAccountClaim> {
    private final v<Date> dateAdapter;
    public XflagAccountClaim_StaticGsonTypeAdapter(f gson, a_2<XflagAccountClaim> typeToken) {
        // Dates go through the date adapter obtained from the given instance, so the iat and exp
        // format depends on that adapter.
        this.dateAdapter = gson.a(a_2.b(Date.class));
    }
    @Override
    public void write(c_2 out, XflagAccountClaim value) throws IOException {
        out.d();
        // A null field is left out entirely rather than written as a JSON null.
        if (value.issuer != null) {
            out.a("iss");
            out.b(value.issuer);
        }
        if (value.subject != null) {
            out.a("sub");
            out.b(value.subject);
        }
        if (value.audience != null) {
            out.a("aud");
            out.b(value.audience);
        }
        if (value.issuedAt != null) {
            out.a("iat");
            this.dateAdapter.write(out, value.issuedAt);
        }
        if (value.expiresAt != null) {
            out.a("exp");
            this.dateAdapter.write(out, value.expiresAt);
        }
        if (value.codeVerifier != null) {
            out.a("code_verifier");
            out.b(value.codeVerifier);
        }
        if (value.jwtId != null) {
            out.a("jti");
            out.b(value.jwtId);
        }
        out.e();
    }

    @Override
    public XflagAccountClaim read(com.b.b.d.a_2 in) throws IOException {
        // Starts from the no-arg constructor, so any key missing from the input leaves its field
        // null.
        XflagAccountClaim result = new XflagAccountClaim();
        in.c();
        while (in.e()) {
            switch (in.g()) {
                case "iss":
                    // On b_2.NULL the field is not assigned and stays null. A repeated key
                    // overwrites the earlier value.
                    if (in.f() == b_2.NULL) {
                        in.j();
                        break;
                    }
                    result.issuer = in.h();
                    break;
                case "sub":
                    if (in.f() == b_2.NULL) {
                        in.j();
                        break;
                    }
                    result.subject = in.h();
                    break;
                case "aud":
                    if (in.f() == b_2.NULL) {
                        in.j();
                        break;
                    }
                    result.audience = in.h();
                    break;
                // iat and exp have no NULL branch and go straight to dateAdapter.
                case "iat":
                    result.issuedAt = this.dateAdapter.read(in);
                    break;
                case "exp":
                    result.expiresAt = this.dateAdapter.read(in);
                    break;
                case "code_verifier":
                    if (in.f() == b_2.NULL) {
                        in.j();
                        break;
                    }
                    result.codeVerifier = in.h();
                    break;
                case "jti":
                    if (in.f() == b_2.NULL) {
                        in.j();
                        break;
                    }
                    result.jwtId = in.h();
                    break;
                // Keys not listed here reach this branch and are not stored in any field.
                default:
                    in.n();
                    break;
            }
        }
        in.d();
        return result;
    }
}
