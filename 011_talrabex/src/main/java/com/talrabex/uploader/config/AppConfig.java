package com.talrabex.uploader.config;

import com.talrabex.uploader.client.http.TicketedHttpRequestFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.client.RestTemplate;

/**
 * AppConfig class created for use with Spring Java Config.
 */
@Configuration
@ComponentScan(basePackages = {
		"com.talrabex.uploader",
		"com.talrabex.uploader.processor",
		"com.talrabex.uploader.service",
		"com.talrabex.uploader.client"
	})
@PropertySource("classpath:uploader.properties")
public class AppConfig {

	/**
	 * Static bean for property configuration.
	 * Must be static for @Value annotation to work.
	 *
	 * @return the Property Configurer
	 */
	@Bean
	public static PropertySourcesPlaceholderConfigurer propertyConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	/**
	 * RestTemplate bean for HTTP requests to external services.
	 *
	 * @return the RestTemplate
	 */
	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

	/**
	 * Message source reading the messages and default bundles.
	 *
	 * @return the MessageSource
	 */
	@Bean
	public MessageSource messageSource() {
		ReloadableResourceBundleMessageSource ms = new ReloadableResourceBundleMessageSource();
		ms.setBasenames("classpath:messages", "classpath:default");
		ms.setCacheSeconds(1);
		return ms;
	}

	/**
	 * TicketedHttpRequestFactory bean (initialized with @Value properties).
	 *
	 * @param editorUrl the editor service URL
	 * @param secretKey the shared secret key
	 * @param restTemplate the RestTemplate
	 * @return the configured TicketedHttpRequestFactory
	 */
	@Bean(initMethod = "initialize")
	public TicketedHttpRequestFactory ticketedHttpRequestFactory(
			@Value("${uploader.editorUrl}") String editorUrl,
			@Value("${uploader.sharedSecretKey}") String secretKey,
			RestTemplate restTemplate) {
		TicketedHttpRequestFactory f = new TicketedHttpRequestFactory();
		f.setEditorUrl(editorUrl);
		f.setSharedSecretKey(secretKey);
		f.setRestTemplate(restTemplate);
		return f;
	}

	/**
	 * Test method to verify property is being read from uploader.properties.
	 */
	@Bean
	public Object propertyTest(
			@Value("${uploader.authUsername}") String user,
			@Value("${uploader.authPassword}") String pass) {
		System.out.println(">>> propertyTest: " + user + " / " );
		return new Object();
	}
}
