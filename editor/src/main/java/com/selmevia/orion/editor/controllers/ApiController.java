package com.selmevia.orion.editor.controllers;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The editor's OAuth REST API (/e/api/**: anonymous in the Shiro chain, its callers checked by
 * OAuthAuthenticationAspect). The API's handlers are not in the program.
 */
@Controller
@RequestMapping("/api")
public class ApiController {
}
