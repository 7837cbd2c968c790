package com.pelbevia.dcp.clean.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncryptPwd {

    /**
     * loginPassword is stored in clean.xml as Base64 text; this gives back the plain password.
     */
    public String decodePWD(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
