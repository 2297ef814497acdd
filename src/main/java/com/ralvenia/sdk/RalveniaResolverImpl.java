package com.ralvenia.sdk;

import android.content.Context;

import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.FieldType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.garvofen.parser.IBarcodeParser;
import com.garvofen.parser.ParseOptions;
import com.garvofen.parser.ParsedField;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

final class RalveniaResolverImpl {
  
  /**
   * Returns the resolver status code and only adds entries to fields, never removing any;
   * top-level keys match case-insensitively, inner keys exactly.
   */
  private static int parseResolverResponse(final String jsonString, 
                                           final Map<String, String> fields) {
    logForClass(RalveniaResolverImpl.class, "Resolver response: ", jsonString);
    try {
      final JSONObject jsonObj = new JSONObject(jsonString);
      final Iterator<String> keyIterator = jsonObj.keys();
      
      // A response without a "status" key counts as 404, the same as a parse failure.
      int statusCode = 404;
      
      while (keyIterator.hasNext()) {
        final String key = keyIterator.next();
        if (key.equalsIgnoreCase("status")) {
          statusCode = jsonObj.getInt(key);
        } else
          if (key.equalsIgnoreCase("data")
              || key.equalsIgnoreCase("error")) {
          final JSONObject dataObj = jsonObj.getJSONObject(key);
        
          if (dataObj.has("img")) {
            fields.put("RESOLVED_IMAGE", dataObj.getString("img"));
          }
        
          if (dataObj.has("title")) {
            fields.put("RESOLVED_TITLE", dataObj.getString("title"));
          }
        
          if (dataObj.has("brand")) {
            fields.put("RESOLVED_BRAND", dataObj.getString("brand"));
          }
        
          if (dataObj.has("link")) {
            fields.put("RESOLVED_LINK", dataObj.getString("link"));
          }
        
          if (dataObj.has("content")) {
            fields.put("RESOLVED_CONTENT", dataObj.getString("content"));
          }
        }
      }
    
      return statusCode;
    } catch (Throwable t) {
      logForClass(RalveniaResolverImpl.class, "Exception while parsing json: ", t.toString());
      return 404;
    }
  }
  
  public static ResolveResult resolve(final String rawData, 
                                      final BarcodeType type, 
                                      final ContentType contentType, 
                                      final Map<String, String> resolvedData, 
                                      final String userAgent, 
                                      final SdkError previousError) {
    String response = "";
    SdkError error = SdkError.NONE;
    
    HttpResponse httpResponse = null;
    HttpClient httpClient = null;
    
    // Interruption is checked before the request, after it and at the end, so a cancel shows as
    // CONNECTION_CANCELLED unless an earlier error already exists.
    error = applyInterruption(previousError);
    if (SdkError.NONE == error) {
      try {
        // Follow the redirect according to the location if needed.
        final BasicHttpParams httpParameters = new BasicHttpParams();
        HttpClientParams.setRedirecting(httpParameters, true);
        httpClient = new DefaultHttpClient(httpParameters);
        
        if (null != httpClient) {
          
          // Used in milliseconds for both the socket read and the connect timeout.
          final int CONNECTION_TIMEOUT = 30000;
          
          HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
          HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
          
          String url;
          
          try {
            final ISDK sdk = Sdk.Instance();
            final boolean is1DBarcode = (BarcodeType.BARCODE_TYPE_1D == type ? true : false);
        
            // The lookup needs this exact signature (three Strings, two booleans); any mismatch or
            // invocation failure leaves url null.
            final Method method = sdk.getClass().getDeclaredMethod(
                "createRedirectUrl", 
                String.class, 
                String.class, 
                String.class,
                boolean.class,
                boolean.class);
        
            method.setAccessible(true);
        
            url = (String) method.invoke(sdk, 
                                         rawData, 
                                         type.value, 
                                         contentType.value, 
                                         !is1DBarcode, true);
        
            // Revert the accessible property.
            method.setAccessible(false);
          } catch (Throwable t) {
            url = null;
          }

          // A null url makes this constructor throw, which the outer catch turns into
          // RESOLVER_CONNECTION_FAILED.
          final HttpGet httpGet = new HttpGet(url);
          try {
            if (null != userAgent) {
              httpGet.setHeader("User-Agent", userAgent);
            }
            
            httpResponse = httpClient.execute(httpGet);
          } catch (ConnectTimeoutException e) {
            error = SdkError.CONNECTION_TIMEOUT;
          } catch (SocketTimeoutException e) {
            error = SdkError.CONNECTION_TIMEOUT;
          } catch (InterruptedIOException e) {
            error = SdkError.CONNECTION_CANCELLED;
          } catch (IOException e) {
            error = SdkError.RESOLVER_CONNECTION_FAILED;
          } catch (Throwable t) {
            logToSdk("Indirect", "Exception", t.toString());
            error = SdkError.RESOLVER_CONNECTION_FAILED;
          }
        } // if (null != httpClient)
      } catch (Throwable t) {
        error = SdkError.RESOLVER_CONNECTION_FAILED;
        logForClass(RalveniaResolverImpl.class, "Exception", t.toString());
      }
    }
    
    error = applyInterruption(error);
    if (SdkError.NONE == error) {
    
      // The response is only read when no error was recorded, and every path that sets error NONE
      // here has completed execute, so httpResponse is non-null.
      final int status = httpResponse.getStatusLine().getStatusCode();
    
      if (HttpStatus.SC_OK != status) {
        error = SdkError.RESOLVER_CONNECTION_FAILED;
        logForClass(RalveniaResolverImpl.class, "Error when receiving resolve data", 
                    "Http Status = " + String.valueOf(status));
      } else {
        try {
          final HttpEntity entity = httpResponse.getEntity();
          final String jsonResponse = EntityUtils.toString(entity);
          // resolvedData may already hold RESOLVED_* entries even when the status maps to an
          // error.
          final int statusCode = parseResolverResponse(jsonResponse, resolvedData);
          error = statusToSdkError(statusCode);
          
          if (SdkError.NONE == error) {
            // INDIRECT_WEB and PRODUCT return RESOLVED_LINK, every other type RESOLVED_CONTENT; a
            // missing key leaves the response empty.
            switch(contentType) {
              // For indirect and product contents, take the link.
              case INDIRECT_WEB:
              case PRODUCT:
              {
                if (resolvedData.containsKey("RESOLVED_LINK")) {
                  response = resolvedData.get("RESOLVED_LINK");
                }
              }
              
              break;
            
              // For direct and other types, take the content.
              default:
              {
                if (resolvedData.containsKey("RESOLVED_CONTENT")) {
                  response = resolvedData.get("RESOLVED_CONTENT");
                }
              }
              
              break;
            }
          }
        } catch (Throwable t) {
          error = SdkError.RESOLVER_CONNECTION_FAILED;
          logForClass(RalveniaResolverImpl.class, "Exception", t.toString());
        }
      }
    } // if (SdkError.NONE == error) ...
        
    if (null != httpClient) {
      httpClient.getConnectionManager().shutdown();
    }
    
    error = applyInterruption(error);
    // resolvedData can hold a null value for the chosen key, so callers always get a non-null
    // string.
    if (null == response) {
      response = "";
    }
    
    return new ResolveResult(response, error);
  }
  
  /**
   * Any value not handled below falls back to TEXT.
   */
  public static ContentType convertContentType(IBarcodeParser.ContentType type) {
    switch(type) {
      case ContentType_Text:
      {
        return ContentType.TEXT;
      }

      case ContentType_Web:
      {
        return ContentType.WEB;
      }

      case ContentType_Contact:
      {
        return ContentType.CONTACT;
      }

      case ContentType_Sms:
      {
        return ContentType.SMS;
      }

      case ContentType_Mms:
      {
        return ContentType.MMS;
      }

      case ContentType_Email:
      {
        return ContentType.EMAIL;
      }

      case ContentType_Call:
      {
        return ContentType.CALL;
      }

      case ContentType_AndroidMarket:
      {
        return ContentType.ANDROID_MARKET;
      }
      
      case ContentType_IndirectWeb:
      {
        return ContentType.INDIRECT_WEB;
      }

      case ContentType_IndirectContact:
      {
        return ContentType.INDIRECT_CONTACT;
      }

      case ContentType_Product:
      {
        return ContentType.PRODUCT;
      }

      case ContentType_Wifi:
      {
        return ContentType.WIFI;
      }
    }
    return ContentType.TEXT;
  }
  
  public static Tag copyTag(final Tag tag) {
    final Tag theCopy = new Tag(tag.getRawData(),
                                tag.getBarcodeType());
    theCopy.setContentType(tag.getContentType());
    theCopy.setResolvedData(tag.getResolvedData());
    theCopy.setTitle(tag.getTitle());
    copyFields(theCopy, tag);
    return theCopy;
  }
  
  /**
   * dest's fields are cleared before copying, so dest and src must not share one fields map or the
   * copy ends up empty.
   */
  public static Tag copyFields(final Tag dest, final Tag src) {
    final Map<String, String> from = src.getFields();
    final Map<String, String> to = dest.getFields();
    
    to.clear();
    
    final Set<Map.Entry<String, String>> fieldSet = from.entrySet();
    for (final Iterator<Map.Entry<String, String>> iter = fieldSet.iterator(); iter.hasNext();) {
      final Map.Entry<String, String> pair = iter.next();
      to.put(pair.getKey(), pair.getValue());
    }
    
    return dest;
  }
  
  /**
   * 200 and 302 mean success; any status not listed, including 409, maps to CONNECTION_TIMEOUT.
   */
  private static SdkError statusToSdkError(final int status) {
    SdkError error = SdkError.NONE;
    switch (status) {
      case 200:
      case 302:
      {
        error = SdkError.NONE;
      }
      break;

      case 404:
      {
        error = SdkError.RESOLVER_CODE_NOT_FOUND;
      }
      break;

      case 201:
      {
        error = SdkError.RESOLVER_CODE_INACTIVE;
      }
      break;

      case 204:
      {
        error = SdkError.RESOLVER_CODE_RESERVED;
      }
      break;

      case 205:
      {
        error = SdkError.RESOLVER_CODE_EXPIRED;
      }
      break;

      case 403:
      {
        error = SdkError.RESOLVER_CODE_SUSPENDED;
      }
      break;

      case 410:
      {
        error = SdkError.RESOLVER_CODE_DELETED;
      }
      break;

      case 409:
      default:
      {
        error = SdkError.CONNECTION_TIMEOUT;
      }
      break;
    }
    return error;
  }
  
  /**
   * The VCARD field is passed as is and may be null when the parser did not produce one.
   */
  public static final SdkError validateVcard(final Context context, final Tag tag) {
    final SdkError res =
      VCardParser.parseVCard(context, tag, tag.getFields().get("VCARD")) ? 
          SdkError.NONE : SdkError.PARSER_MALFORMED_VCARD;
    return res;
  }

  public static final SdkError populateTag(final Context context,
                                           final Tag tag, 
                                           final ParseOptions parseOpts) {
    
    SdkError error = SdkError.NONE;
    
    // Append fields according to the returned data from parser.
    for (final ParsedField field : parseOpts.fields) {
      if (FieldType.UNKNOWN != field.type) {
        tag.getFields().put(fieldTypeName(field.type), 
                            (null != field.value ? new String(field.value) : ""));
      }
    }
    
    if ((ContentType.CONTACT == tag.getContentType()) || 
        (ContentType.INDIRECT_CONTACT == tag.getContentType())) {
      error = validateVcard(context, tag);
    }
    
    // An empty tag is only reported once vCard validation has passed, so a vCard error takes
    // priority.
    if ((SdkError.NONE == error) && (0 == tag.getFields().size())) {
      error = SdkError.PARSER_MALFORMED_TAG;
    }
    
    return error;
  }
  
  // Priority is given to previous error reporting. But if none,
  // then, we check for interruption.
  public static SdkError applyInterruption(final SdkError error) {
    return (SdkError.NONE == error ? 
          (Thread.currentThread().isInterrupted() ? 
         SdkError.CONNECTION_CANCELLED : SdkError.NONE) : error);
  }
  
  /**
   * Every type except 1D, including QR, maps to the Dm parser type.
   */
  public static IBarcodeParser.BarcodeTypeInternal toParserBarcodeType(final BarcodeType type) {
    switch(type) {
      case BARCODE_TYPE_1D:
      {
        return IBarcodeParser.BarcodeTypeInternal.BarcodeType1D;
      }
      
      case BARCODE_TYPE_QR:
      default: 
      {
        return IBarcodeParser.BarcodeTypeInternal.BarcodeTypeDm;
      }
    }
  }
  
  // Creates the parser by reflection if the mtag library is present,
  // or returns null if not.
  public static IBarcodeParser createParser() {
    IBarcodeParser parser = null;
    try {
      // Any failure, such as a missing class, no public no-arg constructor or setCallback
      // throwing, yields null.
      parser = 
         Class.forName("com.garvofen.parser.Parser").
           asSubclass(IBarcodeParser.class).getConstructor().newInstance();
      parser.setCallback(ParserSettings.defaults);
    } catch (Throwable t) {
      parser = null;
    }
    return parser;
  }
  
  public static final String fieldTypeName(final FieldType ftype) {
    String name = "UNKNOWN";
    switch(ftype) {
      case INDIRECT_ID: name = "INDIRECT_ID"; break;
      
      case TEXT: name = "TEXT"; break;
      case URI: name = "URI"; break;
      case VCARD: name = "VCARD"; break;
      // The map key differs from the enum name; readers of tag fields must use "CALENDAR_EVENT".
      case VCAL_EVENT: name = "CALENDAR_EVENT"; break;
      case PHONE_NUMBER: name = "PHONE_NUMBER"; break;
      case MSG_TO: name = "MSG_TO"; break;
      case MSG_SUBJECT: name = "MSG_SUBJECT"; break;
      case MSG_BODY: name = "MSG_BODY"; break;
      case JA_URL: name = "JA_URL"; break;
      case JA_APP_NAME: name = "JA_APP_NAME"; break;
      case JA_PARAMS: name = "JA_PARAMS"; break;
      case PRODUCT_ID: name = "PRODUCT_ID"; break;
      case WIFI_SSID: name = "WIFI_SSID"; break;
      case PASSWORD: name = "PASSWORD"; break;
      default:
        name = "UNKNOWN";
        break;
    }
    return name;
  }
  
  // Copies the first indirect or product id of the parsed data
  // into the tag as an extra field.
  public static final void extractIds(final Tag tag, final ParseOptions opts) {
    // The loop stops at the first INDIRECT_ID or PRODUCT_ID, so at most one of the two is stored.
    for (final ParsedField field : opts.fields) {
      if (FieldType.INDIRECT_ID == field.type) {
        tag.getFields().put(fieldTypeName(FieldType.INDIRECT_ID),
                            (null != field.value ? new String(field.value) : ""));
        break;
      } else
      if (FieldType.PRODUCT_ID == field.type) {
        tag.getFields().put(fieldTypeName(FieldType.PRODUCT_ID),
                            (null != field.value ? new String(field.value) : ""));
        break;
      }
    }
  }
  
  private static final void logForClass(final Class clazz, 
                                  final String message, final String data) {
    logToSdk(clazz.getSimpleName(), message, data);
  }
  
  // Forwards to RalveniaSdk.log through reflection; failures are ignored.
  private static final void logToSdk(final String clazzName, 
                                     final String header, final String content) {
    try {
      final Class<?> cls = Class.forName("com.ralvenia.sdk.RalveniaSdk");
      final Method method = cls.getDeclaredMethod("log", String.class, String.class, String.class);
      method.setAccessible(true);
      // log is invoked with a null receiver, so it must be static on RalveniaSdk.
      method.invoke(null, clazzName, header, content);
    } catch (Throwable t) {}
  }
  
  // Copy only fields that are needed, NOT all fields.
  public static final void copyResolvedFields(final Tag to, final Tag from) {
    final String [] requiredFields
         = { "RESOLVED_BRAND",
             "RESOLVED_CONTENT",
             "RESOLVED_IMAGE",
             "RESOLVED_LINK",
             "RESOLVED_TITLE" };
    if ((null == to) || (null == from)) {
      return;
    }
    
    // Keys missing from the source leave any existing value in the destination unchanged.
    for (int i = 0; i != requiredFields.length; ++i) {
      final String currField = requiredFields[i];
      if (from.getFields().containsKey(currField)) {
        to.getFields().put(currField, from.getFields().get(currField));
      }
    }
  }
}
