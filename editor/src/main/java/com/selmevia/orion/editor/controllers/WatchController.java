/*
 * Reads the job's log through Editor.getJobLog and shows it line by line. The page also gets the
 * job name with underscores turned into spaces, and a done flag taken from the last log line.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.service.Editor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/** The progress page of a background job (FindAndReplaceController sends the user to watch/<job name>/<job id>): its log. */
@Controller
public class WatchController {

    private Editor inscribe;

    @Resource(name = "inscribe")
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
    }

    @RequestMapping("/watch/{name}/{id}")
    public ModelAndView watch(@PathVariable("name") String name, @PathVariable("id") String id) throws Exception {
        File log = inscribe.getJobLog(id);
        // A job with no log file gives an empty list, so the page shows no lines and done is
        // false.
        List<String> lines = log == null ? Collections.<String>emptyList() : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        ModelAndView mv = new ModelAndView("watchJobView");
        // For example, "find_and_replace" is shown as "find and replace".
        mv.addObject("jobName", name.replace('_', ' '));
        mv.addObject("jobId", id);
        mv.addObject("lines", lines);
        // The job counts as done when its last line ends with "complete..." or contains "failed:".
        // A last line of "Job failed: timeout" gives true.
        mv.addObject("done", !lines.isEmpty() && (lines.get(lines.size() - 1).endsWith("complete...") || lines.get(lines.size() - 1).contains("failed:")));
        return mv;
    }
}
