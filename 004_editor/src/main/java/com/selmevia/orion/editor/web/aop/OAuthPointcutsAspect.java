/*
 * Declares an empty class in the aop package with no advice.
 */
package com.selmevia.orion.editor.web.aop;

public class OAuthPointcutsAspect {
}
