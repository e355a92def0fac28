/*
 * Admin pages for media collections. One GET returns the bare mediaCollections view, another lists
 * all collections with a single sortOrder form field, and a POST changes the sort order of an
 * existing collection. An edit loads the stored collection by id and copies only sortOrder onto
 * it, so other submitted fields have no effect.
 */
package com.talrabex.webadmin.control;

import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.service.MediaCollectionService;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class MediaCollectionsController implements MessageSourceAware {

    private static final Logger logger = LoggerFactory.getLogger(MediaCollectionsController.class);
    private MessageSource messageSource;
    protected MediaCollectionService mediaCollectionService = null;
    /**
     * Reported to the view as maxPageSize; it equals the pgs default.
     */
    private static final int RESULT_SIZE = 10000;

    /**
     * Simply selects the home view to render by returning its name.
     */
    @RequestMapping(value = "/mediacollections", method = RequestMethod.GET)
    public String home() {
        logger.info("Welcome mediacollections!");
        return "mediaCollections";
    }

    /**
     * Uses the same view name as home, but puts the collection list, the offset and the field
     * description in the model; the offset is passed through unchanged.
     */
    @RequestMapping(value = "/collections", method = RequestMethod.GET)
    public ModelAndView listCollections(@RequestParam(value = "os", required = false, defaultValue = "0") int offset,
            @RequestParam(value = "pgs", required = false, defaultValue = "10000") int pageSize) {
        ModelAndView mv = new ModelAndView("mediaCollections");
        List<MediaCollection> mcs = mediaCollectionService.listMediaCollections();
        FormFieldProperties[] ffp = { new FormFieldProperties("sortOrder", "sortOrder",
                messageSource.getMessage("form.field.mediaCollections.sortOrder", null, Locale.getDefault()), "text",
                "false") };
        mv.addObject("offset", offset);
        mv.addObject("maxPageSize", RESULT_SIZE);
        mv.addObject("mediaCollectionList", mcs);
        mv.addObject("formFields", ffp);
        return mv;
    }

    @RequestMapping(value = "/mediacollection", method = RequestMethod.POST)
    public String editMediaGroup(@ModelAttribute("mediacollection") MediaCollection mc) {
        logger.info("Editing mediacollection");
        MediaCollection existingMc = mediaCollectionService.getMediaCollection(mc.getId());
        if (existingMc == null)
            return "redirect:/collections";

        // Only the sort order can be changed through a POST.
        if (mc.getSortOrder() != null) {
            // A null sortOrder skips the save entirely, so posting without it does nothing.
            existingMc.setSortOrder(mc.getSortOrder());
            mediaCollectionService.editMediaCollection(existingMc);
        }
        return "redirect:/collections";
    }

    @Autowired
    public void setMediaCollectionService(MediaCollectionService mediaCollectionService) {
        this.mediaCollectionService = mediaCollectionService;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
