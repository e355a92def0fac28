/*
 * Drives UploaderSecurityService through a whole exchange. An encrypted user name buys a private
 * key, the key and user name make a ticket, and the ticket is checked against the caller address
 * of the key request. The encrypt helper makes that encrypted name. Each run uses a unique user
 * name, so tickets left from earlier runs cannot match.
 */
package com.selmevia.inscribe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The uploader's ticket exchange: private key for an encrypted user name, one-time ticket from that key. */
public class UploaderSecurityServiceTest {

    /**
     * Password-based encryption with a key derived from the given secret, a fixed salt and 1000
     * iterations. The bytes come out as URL-safe Base64, the form generatePrivateKey is given
     * here.
     */
    private static String encrypt(String text, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(secret.toCharArray())),
                new PBEParameterSpec("inscribe".getBytes(StandardCharsets.UTF_8), 1000));
        return Base64.getUrlEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void ticketIsAcceptedOnceFromTheAddressItWasIssuedTo() throws Exception {
        UploaderSecurityService service = new UploaderSecurityService();
        service.setSharedSecretKey("s3cret");
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The address recorded here is the one the ticket checks below accept; any other address
        // is refused.
        request.setRemoteAddr("10.1.2.3");
        String username = "uploader" + System.nanoTime();

        String privateKey = service.generatePrivateKey(encrypt(username, "s3cret"), "PBEWithMD5AndDES", request);
        // The key validates only together with the user name it was issued for.
        assertTrue(UploaderSecurityService.isPrivateKeyValid(privateKey, username, "s3cret"));
        assertFalse(UploaderSecurityService.isPrivateKeyValid(privateKey, "someone", "s3cret"));

        String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
        // The refusal from the wrong address does not use the ticket up, because the next call
        // from the right address still gets the user name.
        assertFalse(service.isTicketValid(ticket, null, "10.9.9.9"));
        assertEquals(username, service.getUsername(ticket, null, "10.1.2.3"));
        service.removeTicket(ticket, null, "10.1.2.3");
        // Once removed, the ticket fails even from the right address.
        assertFalse(service.isTicketValid(ticket, null, "10.1.2.3"));
        // A ticket built on a key the service never issued yields no user name.
        assertNull(service.getUsername(UploaderSecurityService.generateTicket(username, "forged", null), null, "10.1.2.3"));

        // a request string made with another secret gets no key
        assertEquals("", service.generatePrivateKey(encrypt(username, "other"), null, request));
    }
}
