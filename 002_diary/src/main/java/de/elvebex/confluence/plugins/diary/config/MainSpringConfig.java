/*
 * Wires the diary plugin's Spring context. Each of the first eight bean methods imports one host
 * service from the OSGi registry through OsgiServices. The last bean builds the REST resource from
 * four of those imported beans. Spring fills the resource factory's parameters by type, except the
 * I18nResolver, which it picks by bean name.
 */
package de.elvebex.confluence.plugins.diary.config;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.elvebex.confluence.plugins.diary.rest.DiaryRestResource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MainSpringConfig {
	   
	/**
	 * The imported services are provided by the host application through the OSGi registry, not
	 * created by this plugin.
	 */
	@Bean
    public PluginLicenseManager pluginLicenseManager() {
        return OsgiServices.importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public I18nResolver i18n() {
        return OsgiServices.importOsgiService(I18nResolver.class);
    }
    
    @Bean
    public UserAccessor userAccessor() {
        return OsgiServices.importOsgiService(UserAccessor.class);
    }
    
    @Bean
    public AccessModeService accessModeService() {
    	return OsgiServices.importOsgiService(AccessModeService.class);
    }
    
    @Bean
    public FormatConverter formatConverter() {
    	return OsgiServices.importOsgiService(FormatConverter.class);
    }

    @Bean
    public PageBuilderService pageBuilderService() {
    	return OsgiServices.importOsgiService(PageBuilderService.class);
    }

    @Bean
    public PageTemplateManager pageTemplateManager() {
    	return OsgiServices.importOsgiService(PageTemplateManager.class);
    }

    @Bean
    public VelocityHelperService velocityHelperService() {
    	return OsgiServices.importOsgiService(VelocityHelperService.class);
    }

    // REST Resources
    
    @Bean
    public DiaryRestResource diaryRestResource(AccessModeService accessModeService, FormatConverter formatConverter, @Qualifier("i18n") I18nResolver i18nResolver, UserAccessor userAccessor) {
    	// Spring supplies all four arguments from the imported-service beans above, so each of
    	// them must stay declared in this class.
    	return new DiaryRestResource(accessModeService, formatConverter, i18nResolver, userAccessor);
    }
}
