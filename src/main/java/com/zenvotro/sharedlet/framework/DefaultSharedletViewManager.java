package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Defines the most vanilla implementation of a view manager as
 * outlined in the SharedletViewManager class.
 */
public class DefaultSharedletViewManager implements SharedletViewManager {

	// Stores the default sharedletmanager
	private SharedletManager m_manager;

	private ClassLoader m_classLoader;

	private Context m_myContext;

	// Map the SharedletMIMEtype to its list of view infos
	private Hashtable m_sh2info = new Hashtable();

	// Map the view meta-info to the MIME type of its sharedlet
	private Hashtable m_info2sh = new Hashtable();

	// The following actually stores view or view information
	// depending upon the status of the sharedlet
	private Hashtable m_view2sh = new Hashtable();
	private Hashtable m_view2info = new Hashtable();
	private Hashtable m_info2view = new Hashtable();

	/**
	 * Initialize this view manager with the given sharedlet manager.
	 * In order to guarantee totality, this manager also assumes that
	 * the sharedlet manager's getSharedletInfos() function returns accurate
	 * information.
	 */
	public DefaultSharedletViewManager( SharedletManager myManager,
				ClassLoader classLoader ) {
		m_manager = myManager;
		m_classLoader = classLoader;
		
		LogManager.log( "ViewManager", "Initializing view manager" );

		// Only sharedlets known when this is constructed are added. Later ones need a call to
		// addSharedlet.
		Vector sharedletInfos = m_manager.getSharedletInfos();

		Enumeration enumeration = sharedletInfos.elements();
		while( enumeration.hasMoreElements() ) {
			SharedletInfo info = (SharedletInfo) enumeration.nextElement();
			if( info != null ) {
				addSharedlet( info );
				LogManager.log( "ViewManager", 
					"Added views for sharedet: " + info.getMIMEType() );
			}
		}

		// The context is set after the loop, which is fine because addSharedlet does not use it.
		// Only instantiateView needs it.
		m_myContext = ContextManager.getInitialContext();
	}


	/**
	 * Get the sharedlet manager associated with this view manager
	 */
	public SharedletManager getManager() {
		return m_manager;
	}

	/**
	 * Add any views associated with the given sharedlet to the 
	 * lookup list
	 */
	public void addSharedlet( SharedletInfo sharedletInfo ) {
		LogManager.log( "ViewManager", "Adding sharedlet: " + sharedletInfo.getMIMEType() );
		Vector viewInfos = sharedletInfo.getViewInfos();
		String sharedletMIME = sharedletInfo.getMIMEType();

		// Map this sharedlet to its views
		m_sh2info.put( sharedletMIME, viewInfos );

		// For each view
		Enumeration enumeration = viewInfos.elements();
		while( enumeration.hasMoreElements() ) {
			SharedletViewInfo vinfo  = (SharedletViewInfo) enumeration.nextElement();

			// Note "magic" number dependency on "Info" being append to every
			// derived SharedletViewInfo
			String viewInfoClassName = vinfo.getClass().getName();
			// The view class is the info class name minus its last four characters, e.g.
			// "a.WhiteboardViewInfo" gives "a.WhiteboardView".
			String viewClassName = viewInfoClassName.substring( 0, viewInfoClassName.length() - 4 );

			// ASSUMPTION: All view class files are in the classpath so the following will work.
			// Note: One might argue that_for consistency_ they should be treated as
			// sharedlets.  At the least, this class should check to see if the given
			// info is loaded. If not, it shouldn't do the following.
			try {
				Class viewClass = null;
				// With no loader given, the view class is resolved through the caller's own class
				// loader.
				if( m_classLoader != null ) {
					viewClass = m_classLoader.loadClass( viewClassName );
				} else {
					viewClass = Class.forName( viewClassName );
				}

					LogManager.log( 9, "ViewManager", "  [" + sharedletInfo.getMIMEType() + "] Added view " + vinfo.getID());
					m_info2sh.put( vinfo, sharedletMIME );
					m_view2sh.put( viewClass , sharedletMIME );
					m_view2info.put( viewClass , vinfo );
					m_info2view.put( vinfo, viewClass );
			} catch( Exception e ) {
				LogManager.err( "ViewManager", "View class " + viewClassName + " not found for corresponding " +
								"view info class " + viewInfoClassName, e );
			}
		}
	}

	/**
	 * Remove any views associated with the given sharedlet
	 * from the lookup list
	 */
	public void removeSharedlet( SharedletInfo sharedletInfo ) {

		// Remove the views from the sharedlet to the view list
		Vector viewInfos = (Vector) m_sh2info.get( sharedletInfo.getMIMEType());

		// For each view
		Enumeration enumeration = viewInfos.elements();
		while( enumeration.hasMoreElements() ) {
			SharedletViewInfo vinfo = (SharedletViewInfo) enumeration.nextElement();
			Object obj = m_info2view.get( vinfo );
			m_info2sh.remove( vinfo );
			// A view info whose class did not load has no view
			if( obj != null ) {
				m_view2sh.remove( obj );
				m_view2info.remove( obj );
			}
			m_info2view.remove( vinfo );
		}
		m_sh2info.remove( sharedletInfo.getMIMEType() );
	}

	/**
	 * @return the views associated with the given sharedlet
	 */
	public Vector getViews( String sharedletID ) {
		Vector viewInfos = (Vector) m_sh2info.get( sharedletID );
		Vector views = new Vector();

		if( viewInfos == null ) {
			return views;
		}
			
		Enumeration enumeration = viewInfos.elements();
		while( enumeration.hasMoreElements() ) {
			SharedletViewInfo vinfo = (SharedletViewInfo) enumeration.nextElement();
			Object viewObj = m_info2view.get( vinfo );
			// A view already created is reused, so each view info yields at most one instance.
			if( viewObj instanceof SharedletView ) {
				views.addElement(( SharedletView )viewObj );
			} else {
				try {
					views.addElement( instantiateView( sharedletID, (Class) viewObj ));
				} catch( Exception e ) {
					LogManager.err( "SharedletViewManager",
						"Unable to instantiate view " + viewObj + " for sharedlet " + sharedletID, e );
				}
			}
		}
		return views;
	}

	/**
	 * @return the SharedletViewInfo corresponding to the given View
	 */
	public SharedletViewInfo getViewInfo( SharedletView view ) {
		// This only finds views that have been instantiated. Before that the key is the Class, not
		// a view.
		return (SharedletViewInfo) m_view2info.get( view );
	}


	/**
	 * @return the actual view corresponding to the given info
	 */
	public SharedletView getView( SharedletViewInfo info ) {
		Object obj = m_info2view.get( info );
		SharedletView view = null;
		String sharedletMIME = (String) m_info2sh.get( info );

		// The first getView or getViews call creates the instance and caches it in place of the
		// Class.
		if( obj instanceof Class ) {
			try {
				view = instantiateView( sharedletMIME, (Class) obj );
			} catch( Exception e ) {
				LogManager.err( "SharedletManager", "Unable to create view instance for " + ((Class) obj ).getName(), e );
			}
		} else {
			view = ( SharedletView ) obj;
		}
		return view;
	}

	/**
	 * @return the sharedlet corresponding to the given view
	 */
	public Sharedlet getSharedlet( SharedletView view ) {
		String sharedletMIME = (String) m_view2sh.get( view );
		SharedletInfo info = m_manager.getInfo( sharedletMIME );
		return m_manager.getSharedlet( info );
	}

	/**
	 * @return the sharedlet corresponding to the given view info
	 */
	public Sharedlet getSharedlet( SharedletViewInfo info ) {
		Object view = m_info2view.get( info );
		// view here is either the Class or the instance, and both are keys in m_view2sh because
		// instantiateView swaps them together. An unknown info has none.
		if( view == null ) {
			return null;
		}
		String sharedletMIME = (String) m_view2sh.get( view );
		if( sharedletMIME == null ) {
			return null;
		}
		return m_manager.getSharedlet( m_manager.getInfo( sharedletMIME ));
	}

	private SharedletView instantiateView( String sharedletMIME, Class viewClass ) throws InstantiationException, IllegalAccessException {

		SharedletView view = ( SharedletView ) viewClass.newInstance();

		// Substitute the instance into the cache tables
		m_view2sh.remove( viewClass );
		m_view2sh.put( view, sharedletMIME );

		SharedletViewInfo info = (SharedletViewInfo) m_view2info.get( viewClass );
		m_view2info.remove( viewClass );
		m_view2info.put( view, info );
		
		m_info2view.put( info, view );

		// register the view in the repository
		try {
			Context ctx = (Context) m_myContext.lookup( "sharedlets/" + sharedletMIME + "/views" );
			// The view is bound under its class name, so there is one binding per view class
			// within a sharedlet type.
			ctx.bind( viewClass.getName(), view );
		} catch( NamingException e ) {
			LogManager.err( "SharedletViewManager", "Unable to bind sharedlet view " + viewClass.getName() + " for sharedlet " + sharedletMIME );
		}

		return view;
	}
}
