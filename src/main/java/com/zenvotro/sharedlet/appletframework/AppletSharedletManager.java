package com.zenvotro.sharedlet.appletframework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.framework.DefaultSharedletLogicManager;
import com.zenvotro.sharedlet.framework.DefaultSharedletViewManager;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.misc.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 Applet Sharedlet Manager.
 */

public class AppletSharedletManager implements SharedletManager
{
	/**
	 Class loader that loaded this sharedlet manager
	 */
	private static ClassLoader s_classLoader;
	
	/**
	 Comma-delimited list of sharedlets
	 */
	private String m_sharedletList;
	
	/**
	 Context that is used for this sharedlet manager
	 */
	private Context m_myContext;
	
	/**
	 List of sharedlet types.
	 */
	private Vector m_sharedletTypes = new Vector();
	
	
	/**
	 Maps between sharedlet instances and metadata
	 */
	private Hashtable m_inst2infos = new Hashtable();
	private Hashtable m_info2inst = new Hashtable();
	
	/**
	 Map of sharedlet types to sharedlet metadata
	 */
	private Hashtable m_MIME2info = new Hashtable();
	
	/**
	 View manager created during init()
	 */
	private DefaultSharedletViewManager m_viewManager;
	
	/**
	 Logic manager created during init()
	 */
	private SharedletLogicManager m_logicManager;
	
	/**
	 * The loader is kept in a static field, so it is overwritten by each new manager.
	 */
	public AppletSharedletManager()
	{
		s_classLoader = getClass().getClassLoader();
	}
	
	/**
	 Retrieve the Sharedlet information of the Sharedlet instance specified
	  
	 @param s Sharedlet instance to retrieve the info for
	 @return SharedletInfo object of the sharedlet specified
	 */
	public SharedletInfo getInfo(Sharedlet s)
	{
		// Keyed by instance identity, as stored by newInstance.
		return (SharedletInfo) m_inst2infos.get(s);
	}
	
	/**
	 Suspend the Sharedlet Manager. Currently does nothing.
	 */
	public void suspend()
	{
	}
	
	/**
	 Resume a suspended Sharedlet Manager. Currently does nothing.
	 */
	public void resume()
	{
	}
	
	/**
	 Shuts down the Sharedlet Manager. Currently does nothing.
	 */
	public void shutdown()
	{
	}
	
	/**
	 Returns the Sharedlet instance given an info
	 
	 @param info SharedletInfo to retrieve the sharedlet instance for
	 @return Sharedlet instance
	 */
	public Sharedlet getSharedlet(SharedletInfo info)
	{
		return (Sharedlet) m_info2inst.get(info);
	}
	
	/**
	 Creates a new instance of the sharedlet specified by the type.
	  
	 @param type a string representing the sharedlet type (see {@link Sharedlet Sharedlet.getType()})
	 @return Sharedlet instance or null if that sharedlet type was not found
	 */
	public Sharedlet newInstance(String type)
	{
		SharedletInfo sharedletInfo = (SharedletInfo) m_MIME2info.get(type);
		
		if ( sharedletInfo == null )
			return null;
		
		// the sharedlet class name is the info class name without the "Info" suffix
		String infoClassName = sharedletInfo.getClass().getName();
		// Drops the last four characters, assuming the info class name ends in "Info"; for example
		// a.b.ChatInfo becomes a.b.Chat.
		String sharedletClassName = infoClassName.substring(0, infoClassName.length() - 4);
		
		Sharedlet sharedlet = null;
		Class sharedletClass = null;
		
        try
        {
			sharedletClass = Class.forName( sharedletClassName );
			sharedlet = (Sharedlet) sharedletClass.newInstance();
        }
        catch ( Exception e )
        {
			// fall back to a default shell when the developer's class can't be loaded
			LogManager.warn("ASharedletManager",
					"Unable to load developer's sharedlet class '" + sharedletClassName + "'.  Loading default sharedlet shell.");
			// Any load or cast failure still yields an instance, so callers get null only for
			// unknown types.
			sharedlet = new DefaultSharedletImpl(type);
        }
        
		try
		{
			// If the fallback shell was used, sharedletClass may be null or not the class of this
			// instance.
			if ( sharedlet instanceof SharedletService )
			{
				String baseInterfaceName = findBaseServiceInterface(sharedletClass);
				// Service sharedlets are bound by their base interface name, like framework
				// services, instead of under sharedlets/.
				m_myContext.bind("/services/" + baseInterfaceName, sharedlet);
			}
			else
			{
				// make subcontexts for this sharedlets views
				String context = "sharedlets/" + type + "/views";
				// The views subcontext is created before the sharedlet is bound under the same
				// type path.
				m_myContext.createSubcontext(context);
				m_myContext.bind("sharedlets/" + type + "/sharedlet", sharedlet);
			}
		} catch (NamingException e)
		{
			LogManager.err("ASharedletManager", "Unable to create sharedlet subcontext directories", e);
		}
        
		// Both maps are filled even when naming failed, so the instance is still retrievable by
		// info.
		m_info2inst.put(sharedletInfo, sharedlet);
		m_inst2infos.put(sharedlet, sharedletInfo);
		return sharedlet;
	}
	
	/**
	 Returns the Sharedlet metadata for the sharedlet type given
	  
	 @param mime sharedlet type (its "primary key")
	 @return SharedletInfo for that sharedlet type
	 */
	public SharedletInfo getInfo(String mime)
	{
		return (SharedletInfo) m_MIME2info.get(mime);
	}
	
	/**
	 Return the SharedletViewManager associated with this sharedlet manager
	  
	 @return SharedletViewManager instance
	 */
	public SharedletViewManager getViewManager()
	{
		return m_viewManager;
	}
	
	/**
	 Return the SharedletLogicManager associated with this sharedlet manager
	  
	 @return SharedletLogicManager instance
	 */
	public SharedletLogicManager getLogicManager()
	{
		return m_logicManager;
	}
	
	/**
	 Returns the types of sharedlets available within this sharedlet manager.
	  
	 The values of the vector are strings.
	  
	 @return Vector containing the sharedlet types that can be instantiated with this SharedletManager
	 */
	public Vector getSharedletTypes()
	{
		// This is the live internal vector, so changes made by callers change the manager's type
		// list.
		return m_sharedletTypes;
	}
	
	/**
	 Retrieves the infos of all the sharedlets that are managed by this manager.
	 
	 @return Vector of SharedletInfo objects
	 */
	public Vector getSharedletInfos()
	{
		// Returns a snapshot copy of the info keys; the order follows the Hashtable and is not the
		// list order.
		Vector v = new Vector();
		Enumeration e = m_info2inst.keys();
		
		while ( e.hasMoreElements() )
			v.addElement(e.nextElement());
		
		return v;
	}
	
	/**
	 Internal method that instantiates a class given the fully qualified class name
	  
	 @param name fully qualified class name
	 @return instantiated object instance of the class
	 @see java.lang.Class
	 */
	private Object instantiateClass(String name)
	{
		try
		{
			// Accepts slash-separated names as well as dotted ones.
			name = name.replace('/', '.');
			Class cl = Class.forName( name );
			
			return cl.newInstance();
		}
		catch ( ClassNotFoundException e )
		{
			LogManager.err("ASharedletManager", "Unable to find class file " + name, e);
		}
		catch ( IllegalAccessException e )
		{
			LogManager.err("ASharedletManager", "Illegal access while instantiating " + name, e);
		}
		catch ( InstantiationException e )
		{
			LogManager.err("ASharedletManager", "Error while instantiating " + name, e);
		}
		
		return null;
	}
	
	/**
	 Initialize the sharedlet manager with the sharedlet list from the context
	 */
	public void init()
	{
		// Depends on the framework having set the initial context, and the meeting subcontext,
		// before services init.
		m_myContext = ContextManager.getInitialContext();
		
		if ( m_myContext == null )
		{
			LogManager.err("ASharedletManager", "Sharedlet list not specified.  No sharedlets exists");
			return;
		}
		
		try
		{
			// create the sharedlets directory
			m_myContext.createSubcontext("sharedlets");
		} catch (NamingException e)
		{
			LogManager.err("ASharedletManager", "Unable to create sharedlets/ subcontext", e);
		}
		
		try
		{
			// The list is a comma-separated list of SharedletInfo class names bound by the
			// framework's session parameter step.
			m_sharedletList = (String) m_myContext.lookup("session_param/sharedletList");
		}
		catch ( NamingException e )
		{
			LogManager.err("ASharedletManager", "Error while getting sharedlet list.  No sharedlets exists");
			return;
		}
		
		// for each sharedlet in our list, create an instance of it
		StringTokenizer st = new StringTokenizer(m_sharedletList, ",");
		
		while ( st.hasMoreElements() )
		{
			// Tokens are not trimmed, so a space after a comma becomes part of the class name and
			// fails to load.
			String info = (String) st.nextElement();
			loadSharedlet(info);
		}
		
		// add viewer and logic manager objects
		m_viewManager = new DefaultSharedletViewManager(this, getClass().getClassLoader());
		m_logicManager = new DefaultSharedletLogicManager(this, getClass().getClassLoader());
	}
	
	private void loadSharedlet(String infoName)
	{
		// instantiate the SharedletInfo object
		SharedletInfo sharedletInfo = (SharedletInfo) instantiateClass(infoName);
		
		if ( sharedletInfo == null )
			return;
		
		LogManager.log("ASharedletManager", "Loaded sharedlet " + sharedletInfo.getMIMEType()
		+ ":v" + sharedletInfo.getVersion() + " - " + sharedletInfo.getDescription());
		
		// if we already have this type, this is a duplicate and is skipped
		if ( m_sharedletTypes.contains(sharedletInfo.getMIMEType()) )
		{
			LogManager.err("ASharedletManager", "Duplicate sharedlet file found of the type " + sharedletInfo.getMIMEType());
		}
		else
		{
			// the sharedlet type is new so we add it.
			m_sharedletTypes.addElement(sharedletInfo.getMIMEType());
			m_MIME2info.put(sharedletInfo.getMIMEType(), sharedletInfo);
			
			// register sharedlet
			Sharedlet s = newInstance(sharedletInfo.getMIMEType());
			// newInstance already stored this pair, so this put repeats it and matters only if
			// newInstance returned early.
			m_info2inst.put(sharedletInfo, s);
		}
	}
	
	/**
	 Given a class, recursively loops through and finds the base service interface
	 that the class implements.
	  
	 @param c class to find the base interface for
	 @return the string name of the base service interface or null if not found
	 */
    private String findBaseServiceInterface(Class c)
    {
        Class[] interfaces = c.getInterfaces();
        Class[] checkClasses = new Class[interfaces.length + 1];
        System.arraycopy(interfaces, 0, checkClasses, 0, interfaces.length);
        checkClasses[checkClasses.length - 1] = c.getSuperclass();
        
        String name = null;
        
        for ( int i = 0; i < checkClasses.length; ++i )
        {
            // interfaces and Object have no superclass
            if ( checkClasses[i] == null )
                continue;
            
            // Compares by name rather than identity, so a SharedletService loaded by another class
            // loader still matches.
            if ( checkClasses[i].getName().equals(SharedletService.class.getName()) )
                return StringUtil.lastSubstring(c.getName(), '.');
            else
            {
				name = findBaseServiceInterface(checkClasses[i]);
				
				if ( name != null )
					break;
			}
        }
        return name;
    }
    
}
