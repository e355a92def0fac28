/*
 * Reads fields from a IIIF Presentation 3 manifest held as org.json objects. It walks down from
 * the manifest to canvases, annotation pages, painting annotations and their bodies, and extracts
 * dimensions, ids, language maps, rights, metadata, services, thumbnails and logos. All methods
 * are static and share no state, so a caller chains them: getCanvases, then getPaintingPages on
 * each canvas, then getPaintingAnnotations on each page, then getBody. Missing keys and type
 * mismatches are printed and turned into null, -1 or a possibly empty list; only
 * getLabelValuePairs lets JSONException escape.
 */
package com.selmevia.publisher.distribution.iiif;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presentation3Util {

	/**
	 * Image API 2 compliance-level profile URIs; isImageService2 accepts a service whose profile
	 * equals any of these three.
	 */
	public static final String LEVEL_ZERO = "http://iiif.io/api/image/2/level0.json";
	public static final String LEVEL_ONE = "http://iiif.io/api/image/2/level1.json";
	public static final String LEVEL_TWO = "http://iiif.io/api/image/2/level2.json";

    public static final String CONTEXT = "http://iiif.io/api/presentation/3/context.json";

    /**
     * In Presentation 3 the manifest's "items" holds the canvases; null when the manifest is null,
     * lacks items, or items is not an array.
     */
    public static JSONArray getCanvases(JSONObject manifest) {
		if(manifest != null && manifest.has("items")) {

			try {
				return manifest.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static JSONArray getPaintingPages(JSONObject canvas) {
		if(canvas != null && canvas.has("items")) {
	
			try {
				return canvas.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Keeps items whose motivation equals "painting" ignoring case, so "Painting" also matches. An
	 * item that is not an object or has no string motivation throws inside the loop, and the whole
	 * call then returns null instead of what was collected so far. A page with no items gives
	 * null, and a page whose items match none gives an empty array.
	 */
	public static JSONArray getPaintingAnnotations(JSONObject annotationPage) {

		JSONArray paintingAnnos = new JSONArray();
		
		if(annotationPage != null && annotationPage.has("items")) {
	
			try {
				JSONArray annotPages = annotationPage.getJSONArray("items");
				for(int i = 0; i < annotPages.length(); i++) {
					if(StringUtils.equalsIgnoreCase(annotPages.getJSONObject(i).getString("motivation"), "painting")) {
						paintingAnnos.put(annotPages.getJSONObject(i));
					}
				}
				return paintingAnnos;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Supplementing pages sit under the canvas's "annotations" key, not "items", so this is
	 * separate from getPaintingPages.
	 */
	public static JSONArray getSupplementingPages(JSONObject canvas) {
		if(canvas != null && canvas.has("annotations")) {
			
			try {
				return canvas.getJSONArray("annotations");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Expects a single body object; an array body makes getJSONObject throw, giving null.
	 */
	public static JSONObject getBody(JSONObject annotation) {
		if(annotation != null && annotation.has("body")) {
			try {
				return annotation.getJSONObject("body");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * -1 marks a missing or non-integer width, so callers test for a negative result rather than
	 * null; getHeight follows the same rule.
	 */
	public static int getWidth(JSONObject resource) {
		if(resource != null && resource.has("width")) {
			try {
				return resource.getInt("width");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	public static int getHeight(JSONObject imageContent) {
		if(imageContent != null && imageContent.has("height")) {
			try {
				return imageContent.getInt("height");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public static URI getID(JSONObject resource) {
		if(resource != null) {
			
			if(resource.has("id")) {
				try {
					return new URI(resource.getString("id"));
				} catch (JSONException | URISyntaxException e) {
					e.printStackTrace();
				}
			}
			if(resource.has("@id")) {
				try {
					return new URI(resource.getString("@id"));
				} catch (JSONException | URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Flattens a language map such as {"en":["A","B"],"fr":["C"]} into [A, B, C] in the
	 * JSONObject's key iteration order, skipping non-array values. After an error the entries
	 * already added are kept, and an absent label gives an empty list, never null.
	 */
	public static List<String> getLabel(JSONObject manifest) {
		List<String> labels = new ArrayList<>();
		if(manifest != null && manifest.has("label")) {
			try {
				JSONObject labelObj = manifest.getJSONObject("label");
				
				Iterator<String> locales = labelObj.keys();
				while(locales.hasNext()) {
					String locale = locales.next();
					Object value = labelObj.get(locale);
					
					if(value instanceof JSONArray) {
						for(int i = 0; i < ((JSONArray)value).length(); i++) {
							labels.add(((JSONArray)value).getString(i));
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return labels;
	}
	
	public static List<String> getSummary(JSONObject manifest) {
		List<String> summaries = new ArrayList<>();
		if(manifest != null && manifest.has("summary")) {
			try {
				JSONObject labelObj = manifest.getJSONObject("summary");
				
				Iterator<String> locales = labelObj.keys();
				while(locales.hasNext()) {
					String locale = locales.next();
					Object value = labelObj.get(locale);
					
					if(value instanceof JSONArray) {
						for(int i = 0; i < ((JSONArray)value).length(); i++) {
							summaries.add(((JSONArray)value).getString(i));
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return summaries;
	}
	
	public static String getRights(JSONObject manifest) {
		if(manifest != null && manifest.has("rights")) {
			try {
				return manifest.getString("rights");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
		return null;
	}

	/**
	 * If getLabelValuePairs throws, the assignment never happens and the initial empty list is
	 * returned, so no partial pairs survive.
	 */
	public static List<Pair> getAttribution(JSONObject manifest) {

		List<Pair> attributions = new ArrayList<>();
		
		if(manifest != null && manifest.has("requiredStatement")) {
			try {
				JSONObject rs = manifest.getJSONObject("requiredStatement");
				attributions = getLabelValuePairs(rs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return attributions;
	}
	
	public static JSONArray getMetadata(JSONObject resource) {
		if(resource != null && resource.has("metadata")) {
			try {
				return resource.getJSONArray("metadata");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Normalizes "service" to an array: an array is returned as is, a single object is wrapped in
	 * a new one-element array, and any other type gives null.
	 */
	public static JSONArray getServices(JSONObject imageContent) {
		if(imageContent != null && imageContent.has("service")) {
			try {
				Object service = imageContent.get("service");
				
				if(service instanceof JSONArray) {
					return imageContent.getJSONArray("service");
				} else if(service instanceof JSONObject) {
					JSONArray toReturn = new JSONArray();
					toReturn.put(service);
					return toReturn;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public static JSONArray getThumbnails(JSONObject resource) {
		if(resource != null && resource.has("thumbnail")) {
			try {
				return resource.getJSONArray("thumbnail");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the logo array of the first provider, in order, that has one; any exception, such as
	 * a provider entry that is not an object, ends in null.
	 */
	public static JSONArray getLogos(JSONObject resource) {

		if(resource != null && resource.has("provider")) {
			try {
                JSONArray providers = resource.getJSONArray("provider");
                for(int i = 0; i < providers.length(); i++) {
                    if(providers.getJSONObject(i).has("logo")) {
                        return providers.getJSONObject(i).getJSONArray("logo");
                    }
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
	public static boolean isImageService2(JSONObject service) {
		
		boolean isImageService2 = false;
		
		try {
			if(service != null && service.has("profile")) {
				if(service.has("id") && service.has("type")) {
					if(StringUtils.equals(service.getString("type"), "ImageService2")) {
						isImageService2 = true;
					} else if(StringUtils.equals(service.getString("profile"), LEVEL_ONE) ||
							StringUtils.equals(service.getString("profile"), LEVEL_TWO) ||
							StringUtils.equals(service.getString("profile"), LEVEL_ZERO)) {
						isImageService2 = true;
					}
				} else if(service.has("@id") && service.has("@type")) {
					
					if(StringUtils.equals(service.getString("@type"), "ImageService2")) {
						isImageService2 = true;
					} else if(StringUtils.equals(service.getString("profile"), LEVEL_ONE) ||
							StringUtils.equals(service.getString("profile"), LEVEL_TWO) ||
							StringUtils.equals(service.getString("profile"), LEVEL_ZERO)) {
						isImageService2 = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return isImageService2;
	}
	
	/**
	 * Builds one pair per locale key of label, joining several strings with "; " and reading the
	 * value from the same locale of value. Example: label {"en":["Rights"]} and value
	 * {"en":["CC","BY  4.0"]} give ("Rights", "CC; BY 4.0"), since normalizeSpace trims and
	 * collapses whitespace in the value only. A locale present in label but absent from value
	 * makes get throw JSONException to the caller.
	 */
	public static List<Pair> getLabelValuePairs(JSONObject resource) throws JSONException {
		List<Pair> labelValueList = new ArrayList<>();
		
		if(resource != null && resource.has("label") && resource.has("value")) {
			JSONObject labelObj = resource.getJSONObject("label");
			JSONObject valueObj = resource.getJSONObject("value");
	
			Iterator<String> locales = labelObj.keys();
			while(locales.hasNext()) {
				String mergedLabel = "";
				String mergedValues = "";
				
				String locale = locales.next();
				Object lbObj = labelObj.get(locale);
				Object valObj = valueObj.get(locale);
				
				if(lbObj instanceof JSONArray) {
					for(int j = 0; j < ((JSONArray)lbObj).length(); j++) {
						mergedLabel += (j > 0 ? "; " : "");
						mergedLabel += ((JSONArray)lbObj).getString(j);
					}
				} else {
					mergedLabel = lbObj.toString();
				}
				
	
				if(valObj instanceof JSONArray) {
					for(int j = 0; j < ((JSONArray)valObj).length(); j++) {
						mergedValues += (j > 0 ? "; " : "");
						mergedValues += ((JSONArray)valObj).getString(j);
					}
				} else {
					mergedValues = valObj.toString();
				}
				
				labelValueList.add(new ImmutablePair(mergedLabel, StringUtils.normalizeSpace(mergedValues)));
			}
		}
	
		return labelValueList;
	}

}
