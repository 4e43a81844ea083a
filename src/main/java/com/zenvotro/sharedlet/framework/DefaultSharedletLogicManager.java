package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of the Collab SharedletLogicManager.
 * It maintains a map 
 * between:
 * <ol>
 * <li> SharedletInfo -> Collection<br>
 * and</li>
 * <li>SharedletSessionLogicInfo -> SharedletSessionLogic</li>
 * </ol>
 *
 */
public class DefaultSharedletLogicManager implements SharedletLogicManager {

	/**
	 * The manager this LogicManager works with.
	 */
	private SharedletManager m_manager;
	private ClassLoader m_classLoader;

	private Context m_myContext;

	/**
	 * The logic infos of each sharedlet, keyed by the sharedlet's MIME type
	 */
	private Hashtable m_sh2info;
	/**
	 * These three maps are keyed by SharedletSessionLogicInfo, or by logic class or instance. The
	 * values under a logic info start as Class objects and are replaced by instances when first
	 * used.
	 */
	private Hashtable m_info2sh;
	private Hashtable m_info2logic;
	private Hashtable m_logic2info;

	public DefaultSharedletLogicManager(SharedletManager myManager, ClassLoader classLoader) {
		m_sh2info = new Hashtable();
		m_info2sh = new Hashtable();
		m_info2logic = new Hashtable();
		m_logic2info = new Hashtable();

		m_manager = myManager;
		m_classLoader = classLoader;

		LogManager.log("SharedletLogicManager", "Initializing logic manager");
		Vector sharedletInfos =   m_manager.getSharedletInfos();
		Enumeration enumeration = sharedletInfos.elements();
		while (enumeration.hasMoreElements()) {
			SharedletInfo info = (SharedletInfo)enumeration.nextElement();
			if (info != null) {
				addSharedlet(info);
				LogManager.log("SharedletLogicManager", "Added logics for sharedet: " + info.getMIMEType());
			}
		}
		m_myContext = ContextManager.getInitialContext();
	}

	/**
	 * The SharedletManager that I correspond to
	 */
	public SharedletManager getManager() {
		return m_manager;
	}

	/**
	 * Registers the logic classes of a newly added sharedlet.
	 * @param sharedletInfo the newly added sharedlet
	 */
	public void addSharedlet(SharedletInfo sharedletInfo) {
		LogManager.log("SharedletLogicManager", "Adding sharedlet: " + sharedletInfo.getMIMEType());
		Vector logicInfos = sharedletInfo.getLogicInfos();
		String sharedletMIME = sharedletInfo.getMIMEType();
		m_sh2info.put(sharedletMIME, logicInfos);
		Enumeration enumeration = logicInfos.elements();

		// Corresponding to the SharedletLogicInfos are classes named
		// similarly minus "Info".  Our job: Find these corresponding
		// classes with the classloader and save them.  
		// At sharedlet launch time, we instantiate those logics and 
		// position them for use.
		while (enumeration.hasMoreElements()) {
			SharedletSessionLogicInfo linfo = (SharedletSessionLogicInfo) enumeration.nextElement();
			String logicInfoClassName = linfo.getClass().getName();
			// Drops the last 4 characters, the "Info" suffix. For example, a.b.ChatLogicInfo maps
			// to the logic class a.b.ChatLogic.
			String logicClassName = logicInfoClassName.substring(0, logicInfoClassName.length() - 4); 
			try {
				Class logicClass = null;
				// A supplied class loader takes priority. Without one, Class.forName uses the
				// loader of this class.
				if (m_classLoader != null) logicClass = m_classLoader.loadClass(logicClassName);
				else logicClass = Class.forName(logicClassName);
				// These maps are filled only when the class loads, so an info whose class is
				// missing has no entry and getLogic returns null for it.
				m_logic2info.put(logicClass, linfo);
				m_info2logic.put(linfo, logicClass);
				m_info2sh.put(linfo, sharedletMIME);
			} catch (Exception e) {					
				LogManager.err("SharedletLogicManager", "Logic class " + logicClassName + " not found for corresponding logic info class " + logicInfoClassName, e);
			} 
		}
	}

	public void removeSharedlet(SharedletInfo sharedletInfo) {
		Vector logicInfos = (Vector) m_sh2info.get(sharedletInfo.getMIMEType());
		// The sharedlet must have been added before; an unknown MIME type makes logicInfos null
		// and this throws.
		Enumeration enumeration = logicInfos.elements();
		while (enumeration.hasMoreElements()) {
			SharedletSessionLogicInfo linfo = (SharedletSessionLogicInfo)enumeration.nextElement();
			// The value may be the class or the instance, and both are keys in m_logic2info, so
			// either one is removed. An info whose class did not load has no value.
			Object logic = m_info2logic.get(linfo);
			if (logic != null) m_logic2info.remove(logic);
			m_info2logic.remove(linfo);
			m_info2sh.remove(linfo);
		}
		m_sh2info.remove(sharedletInfo.getMIMEType());
	}

	/**
	 * Returns the SharedletSessionLogic for the given info, instantiating
	 * it on first use.
	 * @param info an logic info object, corresponding to an instance
	 * of a SharedletSessionLogic
	 * @return the SharedletSessionLogic specified by the given
	 * SharedletSessionLogicInfo object, or null if it could not be instantiated.
	 */
	public SharedletSessionLogic getLogic(SharedletSessionLogicInfo info) {
		Object logicObj = m_info2logic.get(info);
		// Once a logic is created, the same instance is returned on every later call.
		if (logicObj instanceof SharedletSessionLogic) 
			return (SharedletSessionLogic) logicObj;
		String sharedletID = (String) m_info2sh.get(info);
		try {
			// If the info is unknown, logicObj is null. The call then fails and null is returned.
			return instantiateLogic(sharedletID, (Class) logicObj);
		} catch (Exception e) {
			LogManager.err("SharedletLogicManager", "Unable to instantiate logic " + logicObj + " for sharedlet " + sharedletID);
			return null;
		}
	}
	
	public Vector getSessionLogics(String sharedletID) {
		Vector logicInfos = (Vector) m_sh2info.get(sharedletID);
		Vector logics = new Vector();
		if (logicInfos == null) return logics;
		Enumeration enumeration = logicInfos.elements();
		while (enumeration.hasMoreElements()) {
			SharedletSessionLogicInfo linfo = (SharedletSessionLogicInfo)enumeration.nextElement();
			SharedletSessionLogic logic = getLogic(linfo);
			// Logics that failed to instantiate are added as null elements, so the result keeps
			// one slot per logic info.
			logics.addElement(logic);
		}
		return logics;
	}

	private SharedletSessionLogic instantiateLogic(String sharedletMIME, Class logicClass) throws InstantiationException, IllegalAccessException {
		//  create a new instance of the logic, keep it in place of its class
		//  and return it to the caller
		SharedletSessionLogic logic = (SharedletSessionLogic)logicClass.newInstance();
		SharedletSessionLogicInfo info = (SharedletSessionLogicInfo) m_logic2info.get(logicClass);
		// The class key is swapped for the instance, keeping m_logic2info and m_info2logic keyed
		// consistently.
		m_logic2info.remove(logicClass);
		m_logic2info.put(logic, info);
		m_info2logic.put(info, logic);
		return logic;
	}


}
