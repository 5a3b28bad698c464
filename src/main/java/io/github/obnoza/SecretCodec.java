/*
 * Turns the API key into a storable string and back; ConfigStore persists encrypt's output.
 */
package io.github.obnoza;

import java.io.IOException;
import java.security.GeneralSecurityException;

interface SecretCodec {
    String encrypt(String value) throws GeneralSecurityException, IOException;

    String decrypt(String encoded) throws GeneralSecurityException, IOException;
}
