package com.torravio.common;

import com.torravio.hb.persistence.acco.Taccount;
import com.torravio.hb.persistence.gene.Trule;
import com.torravio.hb.persistence.gene.Truledefinition;
import com.torravio.hb.persistence.gene.Truleid;
import com.torravio.hb.persistence.loc.Tbranchoffice;
import com.torravio.hb.persistence.loc.Tregion;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.rule.Trulesbpm;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.safe.Trole;
import com.torravio.hb.persistence.safe.Tusercompany;

import java.io.Serializable;
import java.sql.Connection;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.jdbc.ReturningWork;

/**
 * Stand-in for the platform's persistence helper: one Hibernate session and transaction per
 * thread, on an H2 database in place of the platform's database server. The JDBC URL is the system
 * property torravio.db.url (default: the file database "torravio" in the working folder), and
 * schema.sql runs on every new connection.
 */
public final class Helper {

    private static final Class<?>[] ENTITIES = { Trule.class, Truledefinition.class, Truleid.class,
            Trulesbpm.class, Trulesbpmdefinitions.class, Taccount.class, Tbranchoffice.class, Tregion.class,
            Tperson.class, Trole.class, Tusercompany.class };

    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    private static SessionFactory factory;

    private Helper() {
    }

    private static synchronized SessionFactory getFactory() {
        if (factory == null) {
            System.setProperty("org.jboss.logging.provider", "slf4j");
            Configuration configuration = new Configuration();
            configuration.setProperty(AvailableSettings.URL, System.getProperty("torravio.db.url", "jdbc:h2:./torravio")
                    + ";INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
            configuration.setProperty(AvailableSettings.DIALECT, H2Dialect.class.getName());
            for (Class<?> entity : ENTITIES) {
                configuration.addAnnotatedClass(entity);
            }
            factory = configuration.buildSessionFactory();
        }
        return factory;
    }

    public static void beginTransaction() {
        Session session = getFactory().openSession();
        session.beginTransaction();
        SESSION.set(session);
    }

    public static void commitTransaction() {
        try {
            getSession().getTransaction().commit();
        } finally {
            closeSession();
        }
    }

    public static void rollbackTransaction() {
        try {
            getSession().getTransaction().rollback();
        } finally {
            closeSession();
        }
    }

    private static void closeSession() {
        getSession().close();
        SESSION.remove();
    }

    public static Session getSession() {
        return SESSION.get();
    }

    public static Object getBean(Class<?> type, Object key) {
        return getSession().get(type, (Serializable) key);
    }

    public static void save(Object bean) {
        getSession().save(bean);
    }

    public static void saveOrUpdate(Object bean) {
        getSession().saveOrUpdate(bean);
    }

    @SuppressWarnings("rawtypes")
    public static SQLQuery createSQLQuery(String sql) {
        return getSession().createSQLQuery(sql);
    }

    public static Connection getConnection() {
        return getSession().doReturningWork(new ReturningWork<Connection>() {
            @Override
            public Connection execute(Connection connection) {
                return connection;
            }
        });
    }
}
