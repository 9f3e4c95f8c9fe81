/*
 * Connects native code to a store provider class picked by type. The constructor reads an optional
 * JSON config from manifest meta-data and gets the provider from a static getInstance(Context) or
 * from a Context constructor, passing m_ProviderContext. The public methods forward to the
 * provider. Providers report request changes through that context, which calls the native
 * OnRequestStateChanged. Request and Product give placeholder defaults for providers to override.
 */
package com.g5e;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class KDNativeStore
{
	/**
	 * The callbacks and data a provider gets from its store.
	 */
	public static interface Context
	{
		JSONObject getConfig();

		KDNativeContext getNative();

		String getString(String _key);

		void onRequestStateChanged(Request _request);
	}

	public static abstract class Request
	{
		/**
		 * State codes for GetState; a request that has not overridden it reports as still
		 * purchasing.
		 */
		public static final int KD_STORE_PURCHASING = -1;
		public static final int KD_STORE_PURCHASED = 0;
		public static final int KD_STORE_FAILED = 1;
		public static final int KD_STORE_RESTORED = 2;
		public static final int KD_STORE_CANCELED = 3;

		public Object
		GetNativeObject()
		{
			return null;
		}

		public int
		GetState()
		{
			return KD_STORE_PURCHASING;
		}

		public String
		GetProductID()
		{
			return null;
		}

		public String
		GetReceipt()
		{
			return null;
		}

		public String
		GetLocalizedError()
		{
			return null;
		}

		long				m_NativeHandle;
	}

	public static abstract class Product
	{
		public Object
		GetNativeObject()
		{
			return null;
		}

		public String
		GetID()
		{
			return null;
		}

		public String
		GetLocalizedTitle()
		{
			return null;
		}

		public String
		GetLocalizedDescription()
		{
			return null;
		}

		public String
		GetLocalizedPrice()
		{
			return null;
		}

		long				m_NativeHandle;
	}

	public static interface Provider
	{
		void Close();

		String GetAppLink();

		String GetTitle();

		Product GetProduct(String _productID);

		Request BeginPurchase(Product _product);

		void FinishPurchase(Request _purchaseRequest, boolean _consumePurchase);

		Request RestorePurchases();
	}

	protected
	KDNativeStore(KDNativeContext	_nativeContext, long	_nativeHandle, Class<Provider>	_provider)
		throws Exception
	{
		m_NativeContext = _nativeContext;
		m_NativeHandle = _nativeHandle;

		System.out.println("[KDStoreImpl] creating provider: " + _provider);

		// The key is the package name plus ".STORE_CONFIG". Missing or malformed JSON leaves
		// m_Config null, and getConfig then returns null.
		String	configString = KDUtils.getMetaDataString(m_NativeContext.getActivity(), m_NativeContext.getActivity().getPackageName() + ".STORE_CONFIG");

		if (configString != null)
		{
			try
			{
				m_Config = new JSONObject(configString);

				System.out.println("[KDStoreImpl] found config: " + m_Config);
			}
			catch (JSONException e)
			{
				System.out.println("[KDStoreImpl] bad config: " + e);
			}
		}

		try
		{
			// m_ProviderContext is set by its field initializer before this body runs, so it is
			// not null here. Any failure of getInstance falls back to the constructor, whose own
			// failure leaves the store constructor.
			m_Provider = (Provider) _provider.getMethod("getInstance", Context.class).invoke(_provider, m_ProviderContext);
		}
		catch (Exception e)
		{
			m_Provider = (Provider) _provider.getConstructor(Context.class).newInstance(m_ProviderContext);
		}
	}

	public static KDNativeStore
	create(KDNativeContext _nativeContext, long _nativeHandle, String	_type)
		throws Exception
	{
		@SuppressWarnings("unchecked")
		Class<Provider> provider = (Class<Provider>) _nativeContext.kdGetStoreClass("KDStore", _type);

		return new KDNativeStore(_nativeContext, _nativeHandle, provider) ;
	}

	public void
	Close()
	{
		// After Close, m_Provider is null, so each forwarding method throws NullPointerException.
		m_Provider.Close();
		m_Provider = null;
		m_NativeHandle = 0;
	}

	public String
	GetAppLink()
	{
		return m_Provider.GetAppLink();
	}

	public String
	GetTitle()
	{
		return m_Provider.GetTitle();
	}

	public Product
	GetProduct(String _productID)
	{
		return m_Provider.GetProduct(_productID);
	}

	public Request
	BeginPurchase(Product	_product)
	{
		return m_Provider.BeginPurchase(_product);
	}

	public void
	FinishPurchase(Request	_purchaseRequest, boolean	_consumePurchase)
	{
		m_Provider.FinishPurchase(_purchaseRequest, _consumePurchase);
	}

	public Request
	RestorePurchases()
	{
		return m_Provider.RestorePurchases();
	}

	// implemented in native code
	native void
	OnRequestStateChanged(Request request);

	/**
	 * The anonymous class reads this store's fields, so providers always see the current config
	 * and native context.
	 */
	protected Context m_ProviderContext = new Context()
	{
		@Override
		public KDNativeContext getNative()
		{
			return m_NativeContext;
		}

		@Override
		public String getString(String _key)
		{
			return KDUtils.getLocalized(_key);
		}

		@Override
		public JSONObject
		getConfig()
		{
			return m_Config;
		}

		@Override
		public void
		onRequestStateChanged(Request _request)
		{
			OnRequestStateChanged(_request);
		}
	};


	protected KDNativeContext	m_NativeContext;
	protected long	m_NativeHandle;
	protected KDNativeStore.Provider m_Provider;
	protected JSONObject m_Config;
};
