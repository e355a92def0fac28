package com.selmevia.inscribe.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;

/**
 * One-time tickets of the desktop uploader. The uploader sends its user name encrypted with the
 * secret it shares with the editor (setting uploader.sharedSecretKey) and gets a private key
 * back, from which it makes a ticket (generateTicket) that it sends with its next request. The
 * editor keeps the tickets it can accept in the table `uploader_ticket`, with the user and
 * address they were issued to; a ticket is removed once a request has used it and expires after
 * uploader.ticketMinutes (60). A removed ticket still serves the rest of the request that
 * carried it, where both UploaderTicketsAspect and the handler check it.
 */
@Service
public class UploaderSecurityService {

    private static final Logger logger = Logger.getLogger(UploaderSecurityService.class);
    private static final String USED_TICKET = UploaderSecurityService.class.getName() + ".usedTicket";

    @Value("${uploader.sharedSecretKey:}")
    private String sharedSecretKey = "";

    @Value("${uploader.ticketMinutes:60}")
    private int ticketMinutes = 60;

    public void setSharedSecretKey(String sharedSecretKey) {
        this.sharedSecretKey = sharedSecretKey;
    }

    /**
     * Decrypts the user name in requestString with the shared secret and returns a new private
     * key for it; the ticket made from that key is accepted from the caller's address. Returns ""
     * when the request string can't be decrypted.
     */
    public String generatePrivateKey(String requestString, String algorithm, HttpServletRequest request) {
        String username = PasswordEncryptUtils.decrypt(requestString, sharedSecretKey, algorithm);
        if (username == null || username.isEmpty()) {
            logger.warn("private key refused: the request string is not the user name encrypted with the shared secret");
            return "";
        }
        String privateKey = PasswordEncryptUtils.encrypt(username + ":" + UUID.randomUUID(), sharedSecretKey, algorithm);
        try {
            InscribeDatabase.update("INSERT INTO uploader_ticket (ticket, username, remote_ip) VALUES (?,?,?)",
                    generateTicket(username, privateKey, algorithm), username, request.getRemoteAddr());
        } catch (SQLException e) {
            logger.error("could not store the uploader ticket", e);
            return "";
        }
        return privateKey;
    }

    /** The ticket the uploader sends for a private key: a digest of the user name and the key. */
    public static String generateTicket(String username, String privateKey, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((username + ":" + privateKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the private key was issued by the editor for this user name. */
    public static boolean isPrivateKeyValid(String privateKey, String clearText, String sharedSecretKey) {
        String plain = PasswordEncryptUtils.decrypt(privateKey, sharedSecretKey, null);
        return plain != null && clearText != null && plain.startsWith(clearText + ":");
    }

    public boolean isTicketValid(String ticket, String algorithm, String remoteIp) {
        return getUsername(ticket, algorithm, remoteIp) != null;
    }

    /** The user a valid ticket was issued to, or null. */
    public String getUsername(String ticket, String algorithm, String remoteIp) {
        if (ticket == null || ticket.isEmpty()) {
            return null;
        }
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        String[] used = attributes == null ? null : (String[]) attributes.getAttribute(USED_TICKET, RequestAttributes.SCOPE_REQUEST);
        if (used != null && used[0].equals(ticket)) {
            return used[1];
        }
        try (Connection conn = InscribeDatabase.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT username FROM uploader_ticket WHERE ticket = ? AND (remote_ip IS NULL OR remote_ip = ?) "
                     + "AND created_time > NOW() - INTERVAL ? MINUTE")) {
            InscribeDatabase.bind(ps, ticket, remoteIp, ticketMinutes);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            logger.error("could not read the uploader ticket", e);
            return null;
        }
    }

    public void removeTicket(String ticket, String algorithm, String remoteIp) {
        String username = getUsername(ticket, algorithm, remoteIp);
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (username != null && attributes != null) {
            attributes.setAttribute(USED_TICKET, new String[] {ticket, username}, RequestAttributes.SCOPE_REQUEST);
        }
        try {
            InscribeDatabase.update("DELETE FROM uploader_ticket WHERE ticket = ?", ticket);
        } catch (SQLException e) {
            logger.error("could not remove the uploader ticket", e);
        }
    }
}
