package panacea.common;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * ServiceLocator class looks up and provides various JNDI services
 */
public class ServiceLocator {

    /**
     * The single instance is created once, in the static block, so getInstance never returns null.
     */
    private static ServiceLocator serviceLocator;
    private InitialContext initialContext = null;
    /**
     * homeCache holds EJB homes and data sources keyed by bare JNDI name. Single get and put calls
     * are synchronized, but check-then-put is not atomic, so two threads may both look up one name
     * and the later put wins.
     */
    private Map homeCache;

    static {
        System.out.println("i am in static initialize class");
        serviceLocator = new ServiceLocator();
    }

    private ServiceLocator() {
        System.out.println("i am in static service locator");
        try {
            homeCache = Collections.synchronizedMap(new HashMap());
            // homeCache is created first so it is never null. If this constructor throws,
            // initialContext stays null and every lookup method throws NamingException.
            initialContext = new InitialContext();
        } catch (NamingException e) {
            e.printStackTrace();
        }

    }

/** This is a static method which returns a reference to the
    * ServiceLocator object stored in this class. Since ServiceLocator
    * is a singleton class instead of using the new operator to create
    * this object
    * <code>ServiceLocator.getInstance();</code> can be called.
    * @return Returns a reference to a Service Locator Object
    */
    public static ServiceLocator getInstance() {
        return serviceLocator;
    }

/** This method takes as its argument the jndi name of an EJB home interface. If
 * * the home interface exists in the cache, then it is returned; otherwise the home
 * * interface is retrieved through a lookup and placed in cache and returned
 * @param jndiHomeName The string containing the jndi name of an EJB Home interface
 * @return An EJB Home Interface reference object.
 */
    public Object getHome(String jndiHomeName) throws NamingException {
        Object anObject = null;
        // A cached null counts as a miss and falls through to a fresh lookup.
        if (homeCache.containsKey(jndiHomeName)) {
            anObject = homeCache.get(jndiHomeName);
            if (anObject != null) {
                if (anObject instanceof EJBLocalHome) {
                    return anObject;
                } else {
                    // getDataSource shares this cache, so a name cached there as a DataSource
                    // fails this cast with ClassCastException.
                    anObject = (EJBHome) homeCache.get(jndiHomeName);
                    return anObject;
                }
            }
        }
        if (initialContext != null) {
            // The result is cached whatever its type; both branches store and return it alike.
            anObject = initialContext.lookup(jndiHomeName);
            System.out.println(anObject.toString());
            System.out.println("fIRST");
            if (anObject instanceof EJBLocalHome) {
                System.out.println("SECOND");
                homeCache.put(jndiHomeName, anObject);
                return anObject;
            } else {
                System.out.println("THIRD");
                homeCache.put(jndiHomeName, anObject);
                System.out.println("SUCESS");
                return anObject;
            }
        }
        throw new NamingException("ServiceLocator: No Initial Context");
    }

/** This method takes as its argument the jndi name of a datasource. If
 * * the datasource exists in the cache, then it is returned; otherwise the datasource
 * * is retrieved through a lookup and placed in cache and returned
 * @param jndiBindName The string containing the jndi name of a database
 * @return A DataSource reference object.
 */
    public DataSource getDataSource(String jndiBindName) throws SQLException, NamingException {
        DataSource dataSource = null;
        if (homeCache.containsKey(jndiBindName)) {
            // Anything getHome cached under this name must also be a DataSource, or this cast
            // throws ClassCastException.
            dataSource = (DataSource) homeCache.get(jndiBindName);
            System.out.println(jndiBindName);
            if (dataSource != null) {
              return dataSource;
            }
        }
        if (initialContext != null) {
            dataSource = (DataSource) initialContext.lookup(jndiBindName);
            homeCache.put(jndiBindName, dataSource);
            return dataSource;
        }
        throw new NamingException("ServiceLocator: No Initial Context");
    }

/** This method takes as its argument the jndi name of an jms factory object. If
 * * the jms factory exists in the cache, then it is returned; otherwise the jms factory
 * * is retrieved through a lookup and returned
 * @param jndiBindName The string containing the jndi name of some remote object.
 * @return An JMSFactory reference object.
 */
    public Object getJMS(String jndiBindName) throws NamingException {
        Object anObject = null;
        // The cache is checked with the bare name but never written here. A hit from getHome or
        // getDataSource is returned as stored, even null.
        if (homeCache.containsKey(jndiBindName)) {
            anObject = homeCache.get(jndiBindName);
            return anObject;
        }
        if (initialContext != null) {
            // For example, "jms/QCF" is looked up as "java:comp/env/jms/QCF".
            String reference = new StringBuffer("java:comp/env/").append(jndiBindName).toString();
            anObject = initialContext.lookup(reference);
            return anObject;
        } else {
            throw new NamingException("ServiceLocator: no InitialContext");
        }
    }
}
