/*
 * Declares operations to save, look up and start using key material per appId, with secret-key
 * lookup taking a password and version.
 */
package com.hc360.config.service;

public interface SecretKeyService {

    boolean save(String appId, String privateKey, String publicKey, String message);

    String[] getSecretKey(String appId, String password, String version);

    String getPublicKey(String appId);

    boolean startUsing(String appId, String secretKey);
}
