/*
 * Command-line driver that runs Hibernate work against the webadmin entities outside the web
 * application. main reads one mode word: "store" saves a single Event, and "list" re-saves
 * credential 2 and then passes every credential through addCollectionToCredential. main closes the
 * shared session factory once the chosen branch finishes. The private list* helpers each run one
 * read transaction over a whole entity type. Most open their own session from HibernateUtil;
 * listEvents and listCrendialCollectionMap use the factory's current session, and
 * listMediaCollections uses DBUtil's. Because listCredentials closes its session, the credentials
 * it returns are detached and are written back by saveOrUpdate in a fresh session.
 */
package com.talrabex.webadmin;

import com.talrabex.webadmin.domain.ApplicationConfiguration;
import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.Event;
import com.talrabex.webadmin.domain.ExtendedCollectionProperties;
import com.talrabex.webadmin.domain.IpRange;
import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.domain.MediaField;
import com.talrabex.webadmin.domain.MediaFieldRelation;
import com.talrabex.webadmin.domain.MediaFieldStandard;
import com.talrabex.webadmin.domain.MediaGroup;
import com.talrabex.webadmin.domain.MediaStandardField;
import com.talrabex.webadmin.domain.Presentation;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.util.HibernateUtil;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;

public class EventManager {
    public static void main(String[] args) {
        EventManager mgr = new EventManager();
        // args must hold at least one element, or args[0] throws ArrayIndexOutOfBoundsException. A
        // mode other than store or list does nothing except close the factory.
        if (args[0].equals("store")) {
            mgr.createAndStoreEvent("My Event", new Date());
        } else if (args[0].equals("list")) {
            
            // Runs in its own session before the loop, so credential 2 is re-saved and committed
            // before the credentials are read back below.
            mgr.modifyCredentials();
                     
                List creds = mgr.listCredentials();
                for (int i = 0; i < creds.size(); i++) {
                    Credential cred = (Credential) creds.get(i);
                    // The collection list is queried again on every pass, and the element at index
                    // 2 of that result is paired with each credential. With fewer than three
                    // collections, get(2) throws IndexOutOfBoundsException on the first pass.
                    List<MediaCollection> mcs = mgr.listMediaCollections();
                    mgr.addCollectionToCredential(cred, mcs.get(2));
                }
            
            System.out.println("############################################################################");
            System.out.println("############################################################################");
        }
        // After close the factory can open no more sessions, so this has to stay after all other
        // work in main.
        HibernateUtil.getSessionFactory().close();
    }

    /**
     * Begins and commits on the factory's current session, so which session is used depends on the
     * configured session context. The new Event gets the given title and date and is inserted when
     * the transaction commits.
     */
    private void createAndStoreEvent(String title, Date theDate) {
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        session.beginTransaction();
       
        Event theEvent = new Event();
        theEvent.setTitle(title);
        theEvent.setDate(theDate);
        
        session.save(theEvent);
        session.getTransaction().commit();
    }

    /**
     * The HQL query from Event loads every Event row; the list is read inside the transaction and
     * returned after commit.
     */
    private List listEvents() {
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        session.beginTransaction();
        List result = session.createQuery("from Event").list();
        session.getTransaction().commit();
        return result;
    }
    
    /**
     * Loads credential 2 and the collection stored under the string key below in a fresh session.
     * It passes the credential to saveOrUpdate and commits, which flushes its state. clear and
     * then close release the session with no managed entities left behind.
     */
    private void modifyCredentials() {
       
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
        
        Credential cred = session.get(Credential.class,2);
        MediaCollection mc = session.get(MediaCollection.class,"uofclibmgr~16~16");
        
        session.saveOrUpdate(cred);
        session.getTransaction().commit();
        session.clear();
        session.close();
        
    }
    

    /**
     * Reads every Credential with an unrestricted Criteria query. Clearing and closing the session
     * afterwards detaches the returned objects, and addCollectionToCredential reattaches them
     * through saveOrUpdate.
     */
    private List listCredentials() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
        Criteria criteria = session.createCriteria(Credential.class);
        List<Credential> creds = criteria.list();
        
        for (int i = 0; i < creds.size(); i++){
            Credential cred = creds.get(i);
        }
        session.getTransaction().commit();
        session.clear();
        session.close();
        return creds;
    }
    
    private List listCrendialCollectionMap() {
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        session.beginTransaction();
        List result = session.createQuery("from CredentialCollectionMap").list();
        session.getTransaction().commit();
        return result;
    }
    
    /**
     * Reads every MediaCollection through the session DBUtil supplies rather than HibernateUtil,
     * and commits before returning the list.
     */
    private List listMediaCollections() {
          Session session = DBUtil.getCurrentSession();
          session.beginTransaction();
         
          Criteria crit = session.createCriteria(MediaCollection.class);
          
          List result = crit.list();
          session.getTransaction().commit();
          return result;
      }
    
    /**
     * This method and each list* method below share one shape: open a new session, run an
     * unrestricted Criteria query for one entity class, commit, and return every row of that type.
     */
    private List listUsers() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(User.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    private List listMediaStandardFields() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(MediaStandardField.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    private List listMediaFields() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(MediaField.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    private List listMediaFieldStandards() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(MediaFieldStandard.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    private List listMediaFieldRelations() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(MediaFieldRelation.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    private List listMediaGroups() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(MediaGroup.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    private List listPresentations() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(Presentation.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    private List listIpRanges() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(IpRange.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    private List listExtendedCollectionProperties() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(ExtendedCollectionProperties.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    private List listApplicationConfigurations() {
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
         
        Criteria criteria = session.createCriteria(ApplicationConfiguration.class);
        List result = criteria.list();
        session.getTransaction().commit();
        
        return result;
    }
    
    /**
     * saveOrUpdate attaches the credential, which arrives detached from listCredentials, to a new
     * session and writes its current state on commit. The session is then cleared and closed.
     */
    private void addCollectionToCredential(Credential cred, MediaCollection mc) {
       
        Session session = HibernateUtil.getSessionFactory().openSession();
        session.beginTransaction();
        
        session.saveOrUpdate(cred);
        session.getTransaction().commit();
        session.clear();
        session.close();
        
    }
}
