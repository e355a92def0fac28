package com.talrabex.las.web.aop;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * The pointcuts of the web layer.
 */
@Aspect
public class WebPointcutsAspect {

	/** A request handled by a controller (Controller.handleRequest of a controller bean). */
	@Pointcut("execution(* org.springframework.web.servlet.mvc.Controller+.handleRequest(..))")
	public void inControlHandleLayer() {
	}
}
