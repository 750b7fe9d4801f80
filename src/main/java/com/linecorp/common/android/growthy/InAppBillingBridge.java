/*
 * Calls the in-app billing service through reflection, looking up the service's AIDL classes at
 * runtime from the app's class loader. getBillingInterface turns a bound service IBinder into the
 * service object via Stub.asInterface. getSkuDetails calls getSkuDetails on that object for a
 * single product ID and returns the first JSON detail string. Looked-up Method and Class objects
 * are kept in two static maps so that later calls reuse them, and every lookup or invocation
 * failure is logged and yields null or an empty string.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.linecorp.common.android.growthy.util.GLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

class InAppBillingBridge {

  /**
   * Keyed by fixed strings; an entry is stored only after its lookup has succeeded.
   */
  private static final HashMap<String, Method> methodCache = new HashMap<String, Method>();
  private static final HashMap<String, Class<?>> classCache = new HashMap<String, Class<?>>();

  public static Object getBillingInterface(Context context, IBinder binder) {

    try {
      Method asInterfaceMethod = methodCache.get("iap_get_interface");
      if (asInterfaceMethod == null) {
        Class<?> inappBillingClass = context.getClassLoader().loadClass(
            "com.android.vending.billing.IInAppBillingService$Stub");

        asInterfaceMethod = inappBillingClass.getDeclaredMethod("asInterface", IBinder.class);

        methodCache.put("iap_get_interface", asInterfaceMethod);
      }
      GLog.d("GrowthyIABEventManager", "In-app billing service connected");

      // Stub.asInterface is static, so null is passed as the receiver.
      Object serviceInterface = asInterfaceMethod.invoke(null, binder);

      return serviceInterface;
    } catch (ClassNotFoundException e) {
      GLog.e("GrowthyIABEventManager",
          "com.android.vending.billing.IInAppBillingService$Stub is not available, please add com.android.vending.billing.IInAppBillingService to the project.", e);
    } catch (NoSuchMethodException e) {
      GLog.e("GrowthyIABEventManager",
          "com.android.vending.billing.IInAppBillingService$Stub.asInterface method not found",
          e);
    } catch (IllegalAccessException e) {
      GLog.e("GrowthyIABEventManager",
          "Illegal access to method com.android.vending.billing.IInAppBillingService$Stub.asInterface",
          e);
    } catch (InvocationTargetException e) {
      GLog.e(
          "GrowthyIABEventManager",
          "Invocation target exception in com.android.vending.billing.IInAppBillingService$Stub.asInterface",
          e);
    }
    return null;

  }

  @SuppressWarnings("unchecked")
  public static String getSkuDetails(Context context, String productId, Object billingInterface,
      boolean isSubsType) {
    if (productId == "") {
      return "";
    }

    try {
      Method getSkuDetailsMethod = methodCache.get("iap_get_sku_details");
      Class<?> iInAppBillingServiceClass = classCache
          .get("com.android.vending.billing.IInAppBillingService");

      // If either cached entry is missing, both the class and the method are looked up again and
      // both caches are refreshed.
      if (getSkuDetailsMethod == null || iInAppBillingServiceClass == null) {
        iInAppBillingServiceClass = context.getClassLoader().loadClass(
            "com.android.vending.billing.IInAppBillingService");

        getSkuDetailsMethod = iInAppBillingServiceClass.getDeclaredMethod("getSkuDetails",
            new Class[] { int.class, String.class, String.class, Bundle.class });

        methodCache.put("iap_get_sku_details", getSkuDetailsMethod);
        classCache.put("com.android.vending.billing.IInAppBillingService",
            iInAppBillingServiceClass);
      }

      // The query bundle lists only this one product under ITEM_ID_LIST. The type argument is
      // "subs" for subscriptions and "inapp" otherwise.
      ArrayList<String> skuList = new ArrayList<String>();
      skuList.add(productId);
      Bundle querySkus = new Bundle();
      querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
      Bundle skuDetails = (Bundle) getSkuDetailsMethod
          .invoke(iInAppBillingServiceClass.cast(billingInterface), 3, context.getPackageName(),
              isSubsType ? "subs" : "inapp", querySkus);

      // RESPONSE_CODE 0 is success. Any other code falls through to the empty-string return, and
      // so does an empty DETAILS_LIST.
      int response = skuDetails.getInt("RESPONSE_CODE");
      if (response == 0) {
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

        if (responseList.size() < 1) {
          return "";
        }
        return responseList.get(0);
      }
    } catch (ClassNotFoundException e) {
      GLog.e("GrowthyIABEventManager",
          "com.android.vending.billing.IInAppBillingService is not available, please add com.android.vending.billing.IInAppBillingService to the project, and import the IInAppBillingService.aidl file into this package",
          e);
    } catch (NoSuchMethodException e) {
      GLog.e("GrowthyIABEventManager",
          "com.android.vending.billing.IInAppBillingService.getSkuDetails method is not available",
          e);
    } catch (InvocationTargetException e) {
      GLog.e(
          "GrowthyIABEventManager",
          "Invocation target exception in com.android.vending.billing.IInAppBillingService.getSkuDetails",
          e);
    } catch (IllegalAccessException e) {
      GLog.e("GrowthyIABEventManager",
          "Illegal access to method com.android.vending.billing.IInAppBillingService.getSkuDetails",
          e);
    }
    return "";
  }
}
