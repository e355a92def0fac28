/*
 * Builds the editor's data source, the JPA entity manager factory and transaction manager over it,
 * and the primary "inscribe" Editor wired to one FileRepository and an embedded Solr searcher. The
 * data source is also handed to InscribeDatabase through a static setter, so both reach the same
 * database. Spring calls initialize on the Editor after its setters and shutdown when the context
 * closes. The repository fixer and the index rebuilder depend on "inscribe", so their own
 * initialize runs only after the Editor's. The single FileRepository bean serves as both
 * repository and file manager for the Editor and the rebuilder.
 */
package com.selmevia.orion.editor.config;

import com.selmevia.inscribe.dao.InscribeDatabase;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.SolrIndexRebuilder;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.repository.FileRepositoryFixer;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import com.selmevia.orion.editor.support.MediaGeneratorDAO;
import com.selmevia.orion.editor.support.MediaManagerDAO;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * The editor's own beans: the editor database (the inscribe services and the JPA tables of the
 * AI jobs and transcriptions), and the "inscribe" Editor over the XML repository and the
 * embedded Solr index whose home ships in WEB-INF/solr.
 */
@Configuration
public class EditorConfig {

    @Bean
    public DataSource dataSource(@Value("${editor.db.url}") String url, @Value("${editor.db.user}") String user,
            @Value("${editor.db.password}") String password) {
        // Spring's DriverManagerDataSource opens a new JDBC connection on each getConnection call
        // and keeps no pool.
        DriverManagerDataSource ds = new DriverManagerDataSource(url, user, password);
        // The driver class is fixed here, so editor.db.url has to be a URL the MariaDB driver
        // accepts, and that driver must be on the class path.
        ds.setDriverClassName("org.mariadb.jdbc.Driver");
        // InscribeDatabase is given this same instance only when Spring builds this bean, so it
        // holds no data source before then.
        InscribeDatabase.setDataSource(ds);
        return ds;
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
        emf.setDataSource(dataSource);
        // Only entity classes in this package become managed tables.
        emf.setPackagesToScan("com.selmevia.orion.editor.domain.jobs.persistence");
        emf.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        Properties jpa = new Properties();
        jpa.setProperty("hibernate.dialect", "org.hibernate.dialect.MariaDB103Dialect");
        // With "update", Hibernate compares the tables with the entities at start and changes the
        // schema to fit them.
        jpa.setProperty("hibernate.hbm2ddl.auto", "update");
        emf.setJpaProperties(jpa);
        return emf;
    }

    @Bean
    public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        // Spring passes in the EntityManagerFactory that the factory bean above produces.
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public FileRepository fileRepository() {
        return new FileRepository();
    }

    @Bean
    public SolrRepositorySearcher solrSearcher(ServletContext servletContext) {
        SolrRepositorySearcher searcher = new SolrRepositorySearcher();
        // The Solr home is the unpacked WEB-INF/solr folder on disk, passed with a trailing '/'.
        searcher.setConfigPath(servletContext.getRealPath("/WEB-INF/solr") + "/");
        return searcher;
    }

    @Bean(name = "inscribe", initMethod = "initialize", destroyMethod = "shutdown")
    @Primary
    public Editor inscribe(ApplicationContext context, FileRepository fileRepository, SolrRepositorySearcher solrSearcher,
            @Value("${editor.superAdmins}") String superAdmins, @Value("${lunaAi.hostAddress:}") String aiServiceAddress,
            MediaManagerDAO mediaManager, MediaGeneratorDAO mediaGenerator, @Value("${media.supplDownloadUrl}") String supplDownloadUrl) {
        // The context is set statically before the Editor exists, so it is already in place when
        // Spring calls initialize.
        Editor.setApplicationContext(context);
        Editor editor = new Editor();
        editor.setRepository(fileRepository);
        // The same FileRepository is given both roles, so the files and the repository view stay
        // in one object.
        editor.setFileManager(fileRepository);
        editor.setSearcher(solrSearcher);
        editor.setSuperAdmins(superAdmins);
        // lunaAi.hostAddress defaults to an empty string, while editor.superAdmins and
        // media.supplDownloadUrl have no default and must be set.
        editor.setAiServiceAddress(aiServiceAddress);
        editor.setMediaManager(mediaManager);
        editor.setMediaGenerator(mediaGenerator);
        editor.setSupplDownloadUrl(supplDownloadUrl);
        return editor;
    }

    /** Moves media folders into the pair tree at start when repositoryFixer.fixAll is set (after the repositories are read). */
    @Bean(initMethod = "initialize")
    @DependsOn("inscribe")
    public FileRepositoryFixer repositoryFixer(FileRepository fileRepository) {
        FileRepositoryFixer fixer = new FileRepositoryFixer();
        fixer.setRepository(fileRepository);
        return fixer;
    }

    /** Rebuilds every collection's search index from its repository at start when solrIndexRebuilder.indexAll is set. */
    @Bean(initMethod = "initialize", destroyMethod = "")
    @DependsOn("inscribe")
    public SolrIndexRebuilder solrIndexRebuilder(FileRepository fileRepository, SolrRepositorySearcher solrSearcher,
            @Value("${solrIndexRebuilder.indexAll:false}") boolean indexAll) {
        // The empty destroyMethod turns off Spring's inferred close or shutdown call, so nothing
        // is called on the rebuilder when the context closes.
        SolrIndexRebuilder rebuilder = new SolrIndexRebuilder();
        rebuilder.setRepository(fileRepository);
        rebuilder.setFileManager(fileRepository);
        rebuilder.setSearcher(solrSearcher);
        // indexAll is false unless solrIndexRebuilder.indexAll is set.
        rebuilder.setIndexAll(indexAll);
        return rebuilder;
    }
}
