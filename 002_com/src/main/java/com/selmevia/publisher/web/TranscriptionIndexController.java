package com.selmevia.publisher.web;

import com.selmevia.publisher.dao.MediaFullTextRefresher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller that accepts POST requests and triggers a full-text index refresh
 * for the corresponding Luna media record.
 */
@Controller
@RequestMapping("/media")
public class TranscriptionIndexController {

    protected final Log logger = LogFactory.getLog(getClass());
    @Autowired
    protected MediaFullTextRefresher refresher = null;

    /**
     * May replace the autowired refresher, even with null, which refreshFullText answers with 404.
     */
    public void setRefresher(MediaFullTextRefresher refresher) {
        this.refresher = refresher;
    }

    /**
     * Refreshes the full-text index for the given Luna media record.
     *
     * @param lunaMediaId the lunaMediaId of the record whose full-text should be refreshed
     * @return 200 OK with {"refreshed":true} if the refresh succeeded, or
     *         404 NOT FOUND with {"refreshed":false} if no refresher is configured or
     *         the refresh did not succeed
     */
    @ResponseBody
    @RequestMapping(value = "/record/{lunaMediaId}/fulltext", method = RequestMethod.POST)
    public ResponseEntity<String> refreshFullText(@PathVariable String lunaMediaId) {
        logger.info("refreshFullText(..): mediaId = " + lunaMediaId);
        // The && short-circuits, so a null refresher is never called and yields false; a false
        // from refresh gets the same 404, so callers cannot tell the two apart.
        boolean refreshed = refresher != null && refresher.refresh(lunaMediaId);
        // A boolean concatenates as the literal true or false, so the hand-built body is valid
        // JSON, e.g. {"refreshed":true}.
        return new ResponseEntity<String>("{\"refreshed\":" + refreshed + "}",
                refreshed ? HttpStatus.OK : HttpStatus.NOT_FOUND);
    }
}
