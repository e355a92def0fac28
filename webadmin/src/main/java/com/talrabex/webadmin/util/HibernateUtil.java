package com.talrabex.webadmin.util;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The one SessionFactory of webadmin's tables, built from hibernate.cfg.xml on the classpath
 * (database "media"). The system property webadmin.db.url, when set, replaces the JDBC URL.
 */
public class HibernateUtil {

    private static final SessionFactory sessionFactory = buildSessionFactory();

    private static SessionFactory buildSessionFactory() {
        Configuration configuration = new Configuration().configure();
        String url = System.getProperty("webadmin.db.url");
        if (url != null) {
            configuration.setProperty("hibernate.connection.url", url);
        }
        return configuration.buildSessionFactory();
    }

    public static SessionFactory getSessionFactory() {
        return sessionFactory;
    }
}
