package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.dto.AiBookPackage;
import com.selmevia.inscribe.dto.AiMediaItem;
import com.selmevia.inscribe.dto.AiMediaType;
import com.selmevia.inscribe.dto.AiRequestBody;
import com.selmevia.inscribe.dto.AiSummaryResultItem;
import com.selmevia.inscribe.dto.BookRequestOptions;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.exporter.ImageExportProcessor;
import com.selmevia.orion.editor.support.RecordXMLMapper;
import com.selmevia.orion.editor.support.SearchDAO;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthorizedException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AiMediaRequestBuilder {

    private static final Logger logger = LoggerFactory.getLogger(AiMediaRequestBuilder.class);

    /**
     * Upper bound applied to the per-collection resolution level from the user's credentials
     * before an image path is built; a credential level of 9 becomes 6, while a level of 4 stays
     * 4.
     */
    private static final int MAX_AI_GEN_RESOLUTION = 6;

    /**
     * Prompt-type keys: include_fields also triggers the record metadata lookup when a record id
     * is given, the other two only add instruction text, and all three are copied into the
     * selected options.
     */
    private static final String OPT_INCLUDE_FIELDS = "include_fields";
    private static final String OPT_SCHOLARLY = "scholarly_analysis";
    private static final String OPT_DEFINE_SUBJECTS = "define_subjects";
    /**
     * Public because it serves both as a selected option and, for audio and video, as the
     * generation type that replaces transcription.
     */
    public static final String OPTION_TRANSCRIBE_TEXT = "transcribe_text";

    /**
     * Book modes produced by normalizeBookMode; any value other than deep, after trimming and
     * lowercasing, becomes quick.
     */
    public static final String BOOK_MODE_QUICK = "quick";
    public static final String BOOK_MODE_DEEP = "deep";

    /**
     * Generation types that count as transcription intent; only the plain transcription value is
     * rewritten for audio and video, while the page variants count only in hasTranscriptionIntent
     * and in the prompt instruction.
     */
    private static final String GEN_TRANSCRIPTION = "transcription";
    private static final String GEN_PAGE_TRANSCRIPTION = "page_transcription";
    private static final String GEN_PAGE_OCR = "page_ocr";

    /**
     * Shared mapper used both to serialize failure JSON and to convert metadata between JSON text,
     * trees and maps.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    @Resource(name = "inscribe")
    private Editor inscribe;

    /**
     * Optional bean: when it is absent, fetchBookPackage throws instead of returning, so enabling
     * the flag without a client makes BOOK requests through buildRequest fail with
     * AiBookPackageException.
     */
    @Autowired(required = false)
    private AiBookPackageClient aiBookPackageClient;

    /**
     * Defaults to false when the property is missing, in which case no book package is fetched
     * even through buildRequest.
     */
    @Value("${ai.book.package.enabled:false}")
    private boolean aiBookPackageEnabled;

    /**
     * Behaves as the variant below with isSuperAdmin false.
     */
    public BuildResult buildRequest(
            String mediaId,
            String recordId,
            String collectionId,
            List<String> promptTypesInput,
            List<String> generationType,
            List<String> selectedOptionsInput,
            BookRequestOptions bookOptions,
            String customPrompt,
            String summaryFieldName,
            List<Integer> pageIndices,
            Boolean overwrite,
            User user
    ) throws AiBookPackageException {
        return buildRequest(
                mediaId,
                recordId,
                collectionId,
                promptTypesInput,
                generationType,
                selectedOptionsInput,
                bookOptions,
                customPrompt,
                summaryFieldName,
                pageIndices,
                overwrite,
                user,
                false
        );
    }

    /**
     * Includes the book package step, so for BOOK media a failed package fetch or a missing client
     * reaches the caller as AiBookPackageException instead of an unsupported result; all other
     * failures still become an unsupported BuildResult.
     */
    public BuildResult buildRequest(
            String mediaId,
            String recordId,
            String collectionId,
            List<String> promptTypesInput,
            List<String> generationType,
            List<String> selectedOptionsInput,
            BookRequestOptions bookOptions,
            String customPrompt,
            String summaryFieldName,
            List<Integer> pageIndices,
            Boolean overwrite,
            User user,
            boolean isSuperAdmin
    ) throws AiBookPackageException {
        return buildRequestInternal(
                mediaId,
                recordId,
                collectionId,
                promptTypesInput,
                generationType,
                selectedOptionsInput,
                bookOptions,
                customPrompt,
                summaryFieldName,
                pageIndices,
                overwrite,
                user,
                true,
                isSuperAdmin
        );
    }

    /**
     * Manifest-only variant: request building is the same, but no book package is fetched, so no
     * checked exception is declared.
     */
    public BuildResult buildRequestWithoutBookPackage(
            String mediaId,
            String recordId,
            String collectionId,
            List<String> promptTypesInput,
            List<String> generationType,
            List<String> selectedOptionsInput,
            BookRequestOptions bookOptions,
            String customPrompt,
            String summaryFieldName,
            List<Integer> pageIndices,
            Boolean overwrite,
            User user
    ) {
        return buildRequestWithoutBookPackage(
                mediaId,
                recordId,
                collectionId,
                promptTypesInput,
                generationType,
                selectedOptionsInput,
                bookOptions,
                customPrompt,
                summaryFieldName,
                pageIndices,
                overwrite,
                user,
                false
        );
    }

    /**
     * Passes includeBookPackage false, so applyBookSettings still sets modes, page limits and the
     * manifest URL but skips fetchBookPackage.
     */
    public BuildResult buildRequestWithoutBookPackage(
            String mediaId,
            String recordId,
            String collectionId,
            List<String> promptTypesInput,
            List<String> generationType,
            List<String> selectedOptionsInput,
            BookRequestOptions bookOptions,
            String customPrompt,
            String summaryFieldName,
            List<Integer> pageIndices,
            Boolean overwrite,
            User user,
            boolean isSuperAdmin
    ) {
        try {
            return buildRequestInternal(
                    mediaId,
                    recordId,
                    collectionId,
                    promptTypesInput,
                    generationType,
                    selectedOptionsInput,
                    bookOptions,
                    customPrompt,
                    summaryFieldName,
                    pageIndices,
                    overwrite,
                    user,
                    false,
                    isSuperAdmin
            );
        } catch (AiBookPackageException ex) {
            // Should not reach here since includeBookPackage=false, but be safe.
            logger.error("Unexpected BOOK package exception while building manifest-only request for media {} in {}: {}",
                    mediaId, collectionId, ex.getMessage(), ex);
            // A new result is built because the internal one is not reachable here; its media type
            // stays at the UNSUPPORTED default and it carries no request body.
            BuildResult result = new BuildResult();
            result.setMediaId(mediaId);
            result.setCollectionId(collectionId);
            return result.unsupported(buildUnsupportedResultJson(mediaId, null, ex.getMessage()));
        }
    }

    /**
     * Shared pipeline for every build variant: lookup, type resolution, source URL, optional
     * metadata, then body assembly. Any failure before the body is set returns an unsupported
     * result with failure JSON, except AiBookPackageException and UnauthorizedException, which
     * propagate.
     */
    private BuildResult buildRequestInternal(
            String mediaId,
            String recordId,
            String collectionId,
            List<String> promptTypesInput,
            List<String> generationType,
            List<String> selectedOptionsInput,
            BookRequestOptions bookOptions,
            String customPrompt,
            String summaryFieldName,
            List<Integer> pageIndices,
            Boolean overwrite,
            User user,
            boolean includeBookPackage,
            boolean isSuperAdmin
    ) throws AiBookPackageException {
        // The ids are set first so that every returned result, failures included, carries them.
        BuildResult result = new BuildResult();
        result.setMediaId(mediaId);
        result.setCollectionId(collectionId);

        try {
            // Constructed inside the try, so if the constructor throws, the generic catch below
            // turns it into an unsupported result.
            LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
            // The lookup tolerates a failure of either source; only UnauthorizedException from the
            // MediaVo lookup escapes it.
            MediaLookup lookup = lookupMedia(lunaCollectionId, mediaId, user, isSuperAdmin);
            // The type code comes from Media when it was found, otherwise from the MediaVo; a
            // missing or non-numeric code resolves to UNSUPPORTED.
            AiMediaType mediaType = resolveMediaType(lookup.getMediaType(), lookup.getFileName(), lookup.getSourceHintUrl());
            result.setMediaType(mediaType);

            // Unsupported types stop here, before any source URL or metadata work, and the failure
            // JSON carries no source URL.
            if (mediaType == AiMediaType.UNSUPPORTED) {
                return result.unsupported(buildUnsupportedResultJson(mediaId, null, "Unsupported media type for AI summary"));
            }

            // Media's largest available URL is used when present; otherwise an image path is built
            // from the MediaVo at the user's capped resolution.
            String sourceUrl = resolveSourceUrl(lunaCollectionId, mediaId, collectionId, user, lookup);
            if (StringUtils.isBlank(sourceUrl)) {
                return result.unsupported(buildUnsupportedResultJson(mediaId, null, "Could not resolve media source URL"));
            }

            // Copies are taken so the caller's lists are not modified here; generation types are
            // only read and copied later, so an immutable empty list is enough for null.
            List<String> promptTypes = promptTypesInput == null ? new ArrayList<>() : new ArrayList<>(promptTypesInput);
            List<String> generationTypes = generationType == null ? Collections.emptyList() : generationType;
            List<String> selectedOptions = selectedOptionsInput == null ? new ArrayList<>() : new ArrayList<>(selectedOptionsInput);
            // Counts transcription, page_transcription, page_ocr or a transcribe_text option; the
            // value is used only on the BOOK branch, because the other branch recomputes intent
            // per media type.
            boolean transcriptionIntent = hasTranscriptionIntent(generationTypes, selectedOptions);
            String metadataText = null;
            Map<String, Object> metadataMap = null;
            // Metadata is loaded only when include_fields is requested and a record id exists;
            // otherwise text and map stay null and the body carries no field values. A record
            // without a document or a convertible entity also leaves both null.
            if (promptTypes.contains(OPT_INCLUDE_FIELDS) && StringUtils.isNotBlank(recordId)) {
                metadataText = buildMetadataText(recordId, lunaCollectionId, user);
                metadataMap = parseMetadataMap(metadataText);
            }

            AiRequestBody body;
            // BOOK bodies are built inline because they need the record id and book options for
            // the manifest URL and package, which buildRequestBodyForResolvedMedia does not take;
            // generation types are not rewritten on this branch.
            if (mediaType == AiMediaType.BOOK) {
                body = new AiRequestBody();
                body.setMediaId(mediaId);
                body.setLunaCollectionId(collectionId);
                body.setSummaryFieldName(summaryFieldName);
                body.setFieldValues(metadataText);
                body.setGenerationType(new ArrayList<>(generationTypes));
                body.setPageIndices(pageIndices);
                body.setOverwrite(overwrite);

                AiMediaItem item = new AiMediaItem();
                item.setId(mediaId);
                item.setSourceUrl(sourceUrl);
                item.setMediaType(mediaType);
                // For BOOK media resolveMimeType falls through to its image checks, giving
                // image/png only for a .png name and image/jpeg otherwise.
                item.setMimeType(resolveMimeType(mediaType, lookup.getFileName(), sourceUrl));
                item.setMetadataText(metadataText);
                item.setMetadata(metadataMap);
                item.setGenerationType(new ArrayList<>(generationTypes));
                item.setPageIndices(pageIndices);
                // Fills book mode, page limits and the manifest URL on item and body and, when
                // requested and enabled, attaches a fetched package; this step may throw
                // AiBookPackageException.
                applyBookSettings(item, body, sourceUrl, collectionId, recordId, mediaId, bookOptions, includeBookPackage);
                body.setMedia(Collections.singletonList(item));
                // Options come out as the caller's selected options, then the prompt types, then
                // transcribe_text when intent was found, with exact duplicates removed.
                body.setSelectedOptions(mergeSelectedOptions(promptTypes, selectedOptions, transcriptionIntent));
                body.setCustomPrompt(buildTranslatedPromptForNonImage(promptTypes, generationTypes, customPrompt, mediaType));
            } else {
                // Image, PDF, audio and video bodies come from the public builder, which also
                // handles the audio and video transcription rewrite.
                body = buildRequestBodyForResolvedMedia(
                        mediaId,
                        collectionId,
                        mediaType,
                        sourceUrl,
                        lookup.getFileName(),
                        promptTypes,
                        generationTypes,
                        selectedOptions,
                        customPrompt,
                        metadataText
                );
                // The builder does not take these values, so they are set on the body afterwards.
                body.setSummaryFieldName(summaryFieldName);
                body.setPageIndices(pageIndices);
                body.setOverwrite(overwrite);
                // Image bodies carry imageUrls and no media list, so for them page indices go only
                // on the body; for the other types the single item gets them too.
                if (mediaType != AiMediaType.IMAGE && body.getMedia() != null && !body.getMedia().isEmpty()) {
                    body.getMedia().get(0).setPageIndices(pageIndices);
                }
            }

            // A body is attached only on the supported path; unsupported results keep a null body.
            result.setRequestBody(body);
            return result.supported(sourceUrl);
        } catch (AiBookPackageException ex) {
            // BOOK package failures propagate to the caller.
            throw ex;
        } catch (UnauthorizedException ex) {
            // Access denied propagates to the caller.
            throw ex;
        } catch (Exception ex) {
            // Every other failure, including lookup and metadata errors, is logged and turned into
            // an unsupported result carrying the exception message.
            logger.error("Failed to build AI request for media {} in collection {}: {}",
                    mediaId, collectionId, ex.getMessage(), ex);
            return result.unsupported(buildUnsupportedResultJson(mediaId, null, ex.getMessage()));
        }
    }

    /**
     * Maps type codes 1 to image, 2 to audio, 3 to video and 7 to book, and maps 5 to PDF only
     * when the file name or hint URL ends in .pdf; null and every other code give UNSUPPORTED.
     * Example: code 5 with file name scan.PDF gives PDF, while code 5 with scan.tif gives
     * UNSUPPORTED.
     */
    public AiMediaType resolveMediaType(Integer mediaTypeCode, String fileName, String sourceUrl) {
        if (mediaTypeCode == null) {
            return AiMediaType.UNSUPPORTED;
        }
        switch (mediaTypeCode) {
            case 1:
                return AiMediaType.IMAGE;
            case 2:
                return AiMediaType.AUDIO;
            case 3:
                return AiMediaType.VIDEO;
            case 5:
                return isPdfCandidate(fileName, sourceUrl) ? AiMediaType.PDF : AiMediaType.UNSUPPORTED;
            case 7:
                return AiMediaType.BOOK;
            default:
                return AiMediaType.UNSUPPORTED;
        }
    }

    /**
     * Builds the body for already resolved non-BOOK media. For audio and video with transcription
     * intent, transcription becomes transcribe_text in both generation types and options; other
     * types keep their generation types. Null list inputs are replaced by empty lists, and
     * non-null ones are copied.
     */
    public AiRequestBody buildRequestBodyForResolvedMedia(
            String mediaId,
            String collectionId,
            AiMediaType mediaType,
            String sourceUrl,
            String fileName,
            List<String> promptTypes,
            List<String> generationType,
            List<String> selectedOptions,
            String customPrompt,
            String metadataText
    ) {
        List<String> resolvedPromptTypes = promptTypes == null ? new ArrayList<>() : new ArrayList<>(promptTypes);
        List<String> resolvedGenerationTypes = generationType == null ? new ArrayList<>() : new ArrayList<>(generationType);
        List<String> resolvedSelectedOptions = selectedOptions == null ? new ArrayList<>() : new ArrayList<>(selectedOptions);
        // For audio and video only a plain transcription generation type or transcribe_text
        // counts; page_transcription and page_ocr count only for the other types.
        boolean transcriptionIntent = mediaType == AiMediaType.AUDIO || mediaType == AiMediaType.VIDEO
                ? hasAvTranscriptionIntent(resolvedGenerationTypes, resolvedSelectedOptions)
                : hasTranscriptionIntent(resolvedGenerationTypes, resolvedSelectedOptions);
        // Whenever this is true, transcriptionIntent above is true as well, so the audio and video
        // merge below replaces the generic one.
        boolean avTranscription = (mediaType == AiMediaType.AUDIO || mediaType == AiMediaType.VIDEO)
                && hasAvTranscriptionIntent(resolvedGenerationTypes, resolvedSelectedOptions);
        if (avTranscription) {
            // Example: [summary, Transcription, transcribe_text] becomes [summary,
            // transcribe_text], and both the item and the body then carry this rewritten list.
            resolvedGenerationTypes = replaceTranscriptionGenerationType(resolvedGenerationTypes);
        }

        AiRequestBody body = new AiRequestBody();
        body.setMediaId(mediaId);
        body.setLunaCollectionId(collectionId);
        body.setFieldValues(metadataText);
        body.setGenerationType(new ArrayList<>(resolvedGenerationTypes));

        // Images are sent as a URL list instead of a media item, and the custom prompt is passed
        // on as given, with no added instructions.
        if (mediaType == AiMediaType.IMAGE) {
            body.setImageUrls(Collections.singletonList(sourceUrl));
            body.setSelectedOptions(mergeSelectedOptions(resolvedPromptTypes, resolvedSelectedOptions, transcriptionIntent));
            body.setCustomPrompt(customPrompt);
        } else {
            AiMediaItem item = new AiMediaItem();
            item.setId(mediaId);
            item.setSourceUrl(sourceUrl);
            item.setMediaType(mediaType);
            item.setMimeType(resolveMimeType(mediaType, fileName, sourceUrl));
            item.setMetadataText(metadataText);
            // The map is parsed again from the text here, so it is null whenever the text is blank
            // or is not a JSON object.
            item.setMetadata(parseMetadataMap(metadataText));
            item.setGenerationType(new ArrayList<>(resolvedGenerationTypes));
            body.setMedia(Collections.singletonList(item));
            // On the transcription path, prompt types come first, any transcription option is
            // dropped and the list ends with transcribe_text.
            body.setSelectedOptions(
                    avTranscription
                            ? mergeAvSelectedOptions(resolvedPromptTypes, resolvedSelectedOptions)
                            : mergeSelectedOptions(resolvedPromptTypes, resolvedSelectedOptions, transcriptionIntent)
            );
            // On the audio and video transcription path, transcription has already been rewritten
            // away, so the composed prompt gets no transcription-focused section; the prompt
            // builder matches only the exact lowercase generation values.
            body.setCustomPrompt(
                    avTranscription
                            ? buildTranslatedPromptForNonImage(
                                    resolvedPromptTypes,
                                    removeTranscriptionGenerationType(resolvedGenerationTypes),
                                    customPrompt,
                                    mediaType
                            )
                            : buildTranslatedPromptForNonImage(
                                    resolvedPromptTypes,
                                    resolvedGenerationTypes,
                                    customPrompt,
                                    mediaType
                            )
            );
        }

        return body;
    }

    /**
     * Composes a prompt from the trimmed custom prompt, then one instruction per requested prompt
     * type in fixed order (metadata, scholarly, subjects), then a transcription instruction when
     * any of the three transcription generation types is present, with blank lines between parts.
     * Matching uses exact List.contains, so Transcription written in another case adds no section.
     * With nothing requested and no custom prompt the result is an empty string.
     */
    public String buildTranslatedPromptForNonImage(List<String> promptTypes, List<String> generationType, String customPrompt, AiMediaType mediaType) {
        List<String> instructions = new ArrayList<>();

        if (promptTypes != null) {
            if (promptTypes.contains(OPT_INCLUDE_FIELDS)) {
                instructions.add("Use the provided metadataText as factual context when relevant.");
            }
            if (promptTypes.contains(OPT_SCHOLARLY)) {
                instructions.add("Write with scholarly context, citing historical or cultural significance when supported.");
            }
            if (promptTypes.contains(OPT_DEFINE_SUBJECTS)) {
                instructions.add(buildDefineSubjectsInstruction(mediaType));
            }
        }

        if (generationType != null
                && (generationType.contains(GEN_TRANSCRIPTION)
                || generationType.contains(GEN_PAGE_TRANSCRIPTION)
                || generationType.contains(GEN_PAGE_OCR))) {
            instructions.add("Include a transcription-focused section for spoken or visible text when present.");
        }

        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotBlank(customPrompt)) {
            builder.append(customPrompt.trim());
        }
        for (String instruction : instructions) {
            if (StringUtils.isBlank(instruction)) {
                continue;
            }
            // The separator is added only between parts, so the result never starts with a blank
            // line, even when the custom prompt is blank.
            if (builder.length() > 0) {
                builder.append("\n\n");
            }
            builder.append(instruction);
        }
        return builder.toString();
    }

    /**
     * Case-insensitive and trims list values; either list may be null. Used for BOOK media and for
     * types other than audio and video.
     */
    public boolean hasTranscriptionIntent(List<String> generationType, List<String> selectedOptions) {
        return containsIgnoreCase(generationType, GEN_TRANSCRIPTION)
                || containsIgnoreCase(generationType, GEN_PAGE_TRANSCRIPTION)
                || containsIgnoreCase(generationType, GEN_PAGE_OCR)
                || containsIgnoreCase(selectedOptions, OPTION_TRANSCRIBE_TEXT);
    }

    /**
     * Narrower test for audio and video: page_transcription and page_ocr do not count, while
     * transcribe_text counts in either list.
     */
    private boolean hasAvTranscriptionIntent(List<String> generationType, List<String> selectedOptions) {
        return containsIgnoreCase(generationType, GEN_TRANSCRIPTION)
                || containsIgnoreCase(generationType, OPTION_TRANSCRIBE_TEXT)
                || containsIgnoreCase(selectedOptions, OPTION_TRANSCRIBE_TEXT);
    }

    /**
     * Example: " Deep " becomes deep; null, blank or any other value such as full becomes quick.
     */
    public String normalizeBookMode(String bookMode) {
        String normalized = StringUtils.lowerCase(StringUtils.trimToEmpty(bookMode));
        return BOOK_MODE_DEEP.equals(normalized) ? BOOK_MODE_DEEP : BOOK_MODE_QUICK;
    }

    /**
     * Wraps one failed result item in a JSON array, and a null or empty message defaults to
     * Unsupported media item. If serialization throws, a hand-built array with the same id, status
     * and message is returned instead, without media type or source URL.
     */
    public String buildUnsupportedResultJson(String mediaId, String sourceUrl, String errorMessage) {
        AiSummaryResultItem item = new AiSummaryResultItem();
        item.setMediaId(mediaId);
        item.setStatus("failed");
        item.setMediaType(AiMediaType.UNSUPPORTED);
        item.setSourceUrl(sourceUrl);
        item.setError(StringUtils.defaultIfEmpty(errorMessage, "Unsupported media item"));
        try {
            return objectMapper.writeValueAsString(Collections.singletonList(item));
        } catch (Exception ex) {
            return "[{\"mediaId\":\"" + mediaId + "\",\"status\":\"failed\",\"error\":\""
                    + StringUtils.defaultIfEmpty(errorMessage, "Unsupported media item") + "\"}]";
        }
    }

    /**
     * Picks subject-identification wording per media type; images and any other type get the
     * generic sentence.
     */
    private String buildDefineSubjectsInstruction(AiMediaType mediaType) {
        if (mediaType == AiMediaType.AUDIO) {
            return "Identify main speakers, audible subjects, and core themes in the audio content.";
        }
        if (mediaType == AiMediaType.VIDEO) {
            return "Identify key visual scenes, spoken context, and major subjects across the video.";
        }
        if (mediaType == AiMediaType.PDF) {
            return "Identify the main subjects, entities, and themes described in the document.";
        }
        if (mediaType == AiMediaType.BOOK) {
            return "Identify major narrative themes, subjects, and structural sections represented across selected book pages.";
        }
        return "Identify key subjects and themes from the media content.";
    }

    /**
     * The LinkedHashSet keeps order: selected options, then prompt types, then transcribe_text.
     * Duplicates are removed by exact string equality, so TRANSCRIBE_TEXT and transcribe_text both
     * survive. Example: selected [a, b], prompts [b, c] and intent true give [a, b, c,
     * transcribe_text].
     */
    private List<String> mergeSelectedOptions(List<String> promptTypes, List<String> selectedOptions, boolean transcriptionIntent) {
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        if (selectedOptions != null) {
            merged.addAll(selectedOptions);
        }
        if (promptTypes != null) {
            merged.addAll(promptTypes);
        }
        if (transcriptionIntent) {
            merged.add(OPTION_TRANSCRIBE_TEXT);
        }
        return new ArrayList<>(merged);
    }

    /**
     * Replaces each value equal to transcription (trimmed, any case) with transcribe_text, keeps
     * other values as given, drops case-insensitive duplicates and appends transcribe_text if it
     * is still absent. Null input yields [transcribe_text].
     */
    private List<String> replaceTranscriptionGenerationType(List<String> generationTypes) {
        List<String> replaced = new ArrayList<>();
        if (generationTypes != null) {
            for (String generationType : generationTypes) {
                String normalized = StringUtils.trimToEmpty(generationType);
                String value = StringUtils.equalsIgnoreCase(normalized, GEN_TRANSCRIPTION)
                        ? OPTION_TRANSCRIBE_TEXT
                        : generationType;
                if (!containsIgnoreCase(replaced, value)) {
                    replaced.add(value);
                }
            }
        }
        if (!containsIgnoreCase(replaced, OPTION_TRANSCRIBE_TEXT)) {
            replaced.add(OPTION_TRANSCRIBE_TEXT);
        }
        return replaced;
    }

    /**
     * Unlike mergeSelectedOptions, prompt types come first here, any selected option equal to
     * transcription is dropped and transcribe_text is always appended. Example: prompts [p] with
     * selected [transcription, q] give [p, q, transcribe_text].
     */
    private List<String> mergeAvSelectedOptions(List<String> promptTypes, List<String> selectedOptions) {
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        if (promptTypes != null) {
            merged.addAll(promptTypes);
        }
        if (selectedOptions != null) {
            for (String selectedOption : selectedOptions) {
                if (!StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(selectedOption), GEN_TRANSCRIPTION)) {
                    merged.add(selectedOption);
                }
            }
        }
        merged.add(OPTION_TRANSCRIBE_TEXT);
        return new ArrayList<>(merged);
    }

    /**
     * Drops values equal to transcription after trimming, ignoring case; everything else,
     * including transcribe_text and the page types, is kept in order.
     */
    private List<String> removeTranscriptionGenerationType(List<String> generationTypes) {
        List<String> withoutTranscription = new ArrayList<>();
        if (generationTypes != null) {
            for (String generationType : generationTypes) {
                if (!StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(generationType), GEN_TRANSCRIPTION)) {
                    withoutTranscription.add(generationType);
                }
            }
        }
        return withoutTranscription;
    }

    /**
     * Trims each list value but not the target, so a padded target never matches; a null list or a
     * blank target gives false, and null elements never match.
     */
    private boolean containsIgnoreCase(List<String> values, String target) {
        if (values == null || StringUtils.isBlank(target)) {
            return false;
        }
        for (String value : values) {
            if (StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(value), target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults includeBookPackage to true, so callers of this form get the package fetch whenever
     * the configuration flag is enabled.
     */
    protected void applyBookSettings(
            AiMediaItem item,
            AiRequestBody body,
            String sourceUrl,
            String collectionId,
            String recordId,
            String mediaId,
            BookRequestOptions bookOptions
    ) throws AiBookPackageException {
        applyBookSettings(item, body, sourceUrl, collectionId, recordId, mediaId, bookOptions, true);
    }

    /**
     * Copies book options onto both item and body. A null options object is replaced by a
     * default-constructed one, and the max page value is passed on unchanged, null included, to
     * both bookMaxPages and maxPages. The manifest URL comes from the source URL and the composite
     * id and may be null.
     */
    protected void applyBookSettings(
            AiMediaItem item,
            AiRequestBody body,
            String sourceUrl,
            String collectionId,
            String recordId,
            String mediaId,
            BookRequestOptions bookOptions,
            boolean includeBookPackage
    ) throws AiBookPackageException {
        BookRequestOptions options = bookOptions != null ? bookOptions : new BookRequestOptions();
        Integer normalizedBookMaxPages = options.getBookMaxPages();
        String normalizedBookMode = normalizeBookMode(options.getBookMode());

        item.setBookMode(normalizedBookMode);
        item.setBookMaxPages(normalizedBookMaxPages);
        item.setMaxPages(normalizedBookMaxPages);
        item.setManifestUrl(deriveManifestUrl(sourceUrl, collectionId, recordId, mediaId));

        body.setBookMode(normalizedBookMode);
        body.setBookMaxPages(normalizedBookMaxPages);
        body.setMaxPages(normalizedBookMaxPages);

        // visual_first is set only when requested; otherwise the item's summary source is left as
        // it was.
        if (options.isVisualFirst()) {
            item.setSummarySource("visual_first");
        }

        // Both the per-call switch and the configuration flag must be true before any package is
        // fetched.
        if (includeBookPackage && aiBookPackageEnabled) {
            AiBookPackage pkg = fetchBookPackage(collectionId, mediaId, sourceUrl, normalizedBookMaxPages);
            item.setBookPackage(pkg);
        }
    }

    /**
     * Throws when no client bean was injected instead of returning null; otherwise passes the
     * collection, media id, source URL and page limit to the client.
     */
    protected AiBookPackage fetchBookPackage(String collectionId, String mediaId, String sourceUrl, Integer normalizedBookMaxPages) throws AiBookPackageException {
        if (aiBookPackageClient == null) {
            throw new AiBookPackageException("BOOK package client is not configured");
        }
        return aiBookPackageClient.fetchPackage(collectionId, mediaId, sourceUrl, normalizedBookMaxPages);
    }

    /**
     * Derives an IIIF manifest URL ending in m/{id}/manifest, trying in order: the BOOK wrapper
     * query form, a URL already containing /manifest, an m/ path, and finally a page-style
     * identifier with its page suffix stripped. Returns null when no IIIF base is found outside
     * the first two cases. Example: source {base}42page3/full, where {base} ends in /iiif/, with
     * mediaId 42 gives {base}m/42/manifest.
     */
    private String deriveManifestUrl(String sourceUrl, String collectionId, String recordId, String mediaId) {
        if (StringUtils.isBlank(sourceUrl)) {
            return null;
        }

        String normalized = sourceUrl.trim();
        // Null unless collection, record and media ids are all non-blank; trimmed ids C1, R9 and
        // 42 give C1~R9~42.
        String compositeManifestId = buildCompositeManifestId(collectionId, recordId, mediaId);

        // MediaManager BOOK wrapper sources are query URLs, not IIIF manifest URLs.
        String mediaManagerManifestUrl = deriveManifestUrlFromMediaManagerBookSource(normalized, compositeManifestId);
        if (StringUtils.isNotBlank(mediaManagerManifestUrl)) {
            return mediaManagerManifestUrl;
        }

        // A URL that already names a manifest is rewritten to the composite id when both a base
        // and that id exist; otherwise it is returned trimmed but unchanged, even without an IIIF
        // base.
        if (StringUtils.containsIgnoreCase(normalized, "/manifest")) {
            String iiifBase = extractIiifBase(normalized);
            if (StringUtils.isNotBlank(iiifBase) && StringUtils.isNotBlank(compositeManifestId)) {
                return iiifBase + "m/" + compositeManifestId + "/manifest";
            }
            return normalized;
        }

        String iiifBase = extractIiifBase(normalized);
        if (StringUtils.isBlank(iiifBase)) {
            return null;
        }

        // The base is a prefix of normalized, so this is everything after it.
        String iiifPath = normalized.substring(normalized.indexOf(iiifBase) + iiifBase.length());
        // An m/ path already names a manifest id: for m/C1~R9~42/canvas/1 the id is C1~R9~42,
        // while a bare m/ gives null.
        if (StringUtils.startsWithIgnoreCase(iiifPath, "m/")) {
            String manifestId = StringUtils.substringBefore(StringUtils.substring(iiifPath, 2), "/");
            return StringUtils.isBlank(manifestId) ? null : iiifBase + "m/" + manifestId + "/manifest";
        }

        // Only the first path segment is used; an empty one, as for a source that ends at the
        // base, gives null.
        String identifier = StringUtils.substringBefore(iiifPath, "/");
        if (StringUtils.isBlank(identifier)) {
            return null;
        }

        String manifestId = stripBookPageSuffix(identifier, mediaId);
        return StringUtils.isBlank(manifestId) ? null : iiifBase + "m/" + manifestId + "/manifest";
    }

    /**
     * Recognises the BOOK wrapper query form: the URL must contain the srvr server path and a
     * mediafile parameter that starts with /BOOK/ and ends with .book, all ignoring case. The
     * result keeps only the scheme and host of the source and appends the fixed servlet path and
     * the composite id. A missing composite id or scheme separator gives null.
     */
    private String deriveManifestUrlFromMediaManagerBookSource(String sourceUrl, String compositeManifestId) {
        if (StringUtils.isBlank(sourceUrl) || StringUtils.isBlank(compositeManifestId)) {
            return null;
        }
        if (!StringUtils.containsIgnoreCase(sourceUrl, "/MediaManager/srvr")) {
            return null;
        }

        String mediaFile = extractQueryParameter(sourceUrl, "mediafile");
        if (StringUtils.isBlank(mediaFile)) {
            return null;
        }

        if (!StringUtils.startsWithIgnoreCase(mediaFile, "/BOOK/") || !StringUtils.endsWithIgnoreCase(mediaFile, ".book")) {
            return null;
        }

        int schemeSeparator = sourceUrl.indexOf("://");
        if (schemeSeparator < 0) {
            return null;
        }

        // The first slash after :// starts the path; without one, the whole URL is the origin.
        int pathStart = sourceUrl.indexOf('/', schemeSeparator + 3);
        String origin = pathStart >= 0 ? sourceUrl.substring(0, pathStart) : sourceUrl;
        return origin + "/luna/servlet/iiif/m/" + compositeManifestId + "/manifest";
    }

    /**
     * Returns the URL-decoded value of the first parameter whose name matches ignoring case, or
     * null when it is absent. Pairs without = are skipped, split ignores empty pairs from doubled
     * &, and a value containing further = signs is kept whole. Decoding turns + into a space and
     * can throw IllegalArgumentException on a malformed percent escape. Example:
     * ?a=1&MediaFile=%2FBOOK%2Fx gives /BOOK/x.
     */
    private String extractQueryParameter(String sourceUrl, String parameterName) {
        if (StringUtils.isBlank(sourceUrl) || StringUtils.isBlank(parameterName)) {
            return null;
        }

        String query = StringUtils.substringAfter(sourceUrl, "?");
        // A URL without ? or with nothing after it has no query to search.
        if (StringUtils.isBlank(query) || StringUtils.equals(query, sourceUrl)) {
            return null;
        }

        for (String pair : StringUtils.split(query, '&')) {
            if (!StringUtils.contains(pair, "=")) {
                continue;
            }
            String name = StringUtils.substringBefore(pair, "=");
            if (StringUtils.equalsIgnoreCase(name, parameterName)) {
                String value = StringUtils.substringAfter(pair, "=");
                try {
                    return URLDecoder.decode(StringUtils.defaultString(value), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Reads the record id from a BOOK wrapper mediafile path. split skips empty segments, so
     * /BOOK/x/R9/f.book yields BOOK, x, R9, f.book, and the third one, R9, is returned trimmed.
     * Unlike the manifest variant, no .book suffix is required; fewer than three segments give
     * null.
     */
    private String extractRecordIdFromMediaManagerBookSource(String sourceUrl, String collectionId) {
        if (StringUtils.isBlank(sourceUrl)) {
            return null;
        }
        if (!StringUtils.containsIgnoreCase(sourceUrl, "/MediaManager/srvr")) {
            return null;
        }

        String mediaFile = extractQueryParameter(sourceUrl, "mediafile");
        if (StringUtils.isBlank(mediaFile)) {
            return null;
        }

        if (!StringUtils.startsWithIgnoreCase(mediaFile, "/BOOK/")) {
            return null;
        }
        String[] segments = StringUtils.split(mediaFile, '/');
        if (segments == null || segments.length < 3) {
            return null;
        }
        // Third path segment of the media file
        String candidate = segments[2];
        return StringUtils.isBlank(candidate) ? null : candidate.trim();
    }

    /**
     * Query Solr to retrieve the full compound media ID.
     * Falls back to null if the lookup fails or returns no result.
     */
    private String lookupLunaCompoundId(LunaCollectionId lunaCollectionId, String mediaId) {
        // Searches by the media id field and takes the id of the first hit; the search runs as a
        // user named after the current Shiro principal, or with an empty name when there is no
        // subject or principal.
        try {
            String query = SearchDAO.INTERNAL._MEDIAID.toString() + ":" + mediaId;
            User user = new User();
            user.setUsername("");
            try {
                Object principal = SecurityUtils.getSubject().getPrincipal();
                if (principal != null) {
                    user.setUsername(principal.toString());
                }
            } catch (Exception ignored) {
                // Shiro context may not be available in all execution paths
            }
            InscribeMediaSearchResult result = inscribe.findMedia(lunaCollectionId, query, null, null, null, user);
            // A positive total with an empty or null list, or a blank id, also ends in null.
            if (result != null && result.getTotalResults() > 0) {
                List<InscribeMedia> list = result.getMediaList();
                if (list != null && !list.isEmpty()) {
                    String fullId = list.get(0).getId();
                    if (StringUtils.isNotBlank(fullId)) {
                        return fullId;
                    }
                }
            }
            logger.debug("No Solr result for mediaId={} in collection={}", mediaId, lunaCollectionId);
        } catch (Exception e) {
            logger.debug("Solr compound ID lookup failed for {}/{}: {}", lunaCollectionId, mediaId, e.getMessage());
        }
        return null;
    }

    /**
     * Build a manifest URL for a Luna compound ID on the origin of the source URL,
     * i.e. "{origin}/luna/servlet/iiif/m/{compoundId}/manifest".
     */
    private String buildManifestUrlFromCompoundId(String sourceUrl, String lunaCompoundId) {
        if (StringUtils.isBlank(sourceUrl) || StringUtils.isBlank(lunaCompoundId)) {
            return null;
        }
        int schemeSep = sourceUrl.indexOf("://");
        if (schemeSep < 0) {
            return null;
        }
        int pathStart = sourceUrl.indexOf('/', schemeSep + 3);
        String origin = pathStart >= 0 ? sourceUrl.substring(0, pathStart) : sourceUrl;
        return origin + "/luna/servlet/iiif/m/" + lunaCompoundId + "/manifest";
    }

    /**
     * Returns the prefix up to and including the first /iiif/, matched ignoring case but keeping
     * the source's own casing; {origin}/x/IIIF/m/1 gives {origin}/x/IIIF/.
     */
    private String extractIiifBase(String sourceUrl) {
        if (StringUtils.isBlank(sourceUrl)) {
            return null;
        }
        int iiifIndex = StringUtils.indexOfIgnoreCase(sourceUrl, "/iiif/");
        if (iiifIndex < 0) {
            return null;
        }
        return sourceUrl.substring(0, iiifIndex + "/iiif/".length());
    }

    private String buildCompositeManifestId(String collectionId, String recordId, String mediaId) {
        if (StringUtils.isBlank(collectionId) || StringUtils.isBlank(recordId) || StringUtils.isBlank(mediaId)) {
            return null;
        }
        return collectionId.trim() + "~" + recordId.trim() + "~" + mediaId.trim();
    }

    /**
     * Removes a trailing page number from a page identifier. It first looks for the last
     * occurrence of mediaId followed by page and, if only digits follow, cuts right after the
     * media id; otherwise it falls back to the last page found after the first character. Example:
     * 42page3 with mediaId 42 gives 42, and abcPage12 with another media id gives abc; identifiers
     * without a numeric tail come back unchanged.
     */
    private String stripBookPageSuffix(String identifier, String mediaId) {
        if (StringUtils.isBlank(identifier)) {
            return null;
        }

        if (StringUtils.isNotBlank(mediaId)) {
            String mediaIdMarker = mediaId + "page";
            int markerIndex = StringUtils.lastIndexOfIgnoreCase(identifier, mediaIdMarker);
            if (markerIndex >= 0) {
                String pageNumber = identifier.substring(markerIndex + mediaIdMarker.length());
                // With the org.apache.commons.lang StringUtils used here an empty string counts as
                // numeric, so an identifier ending exactly in the marker, such as 42page, is also
                // cut to 42.
                if (StringUtils.isNumeric(pageNumber)) {
                    return identifier.substring(0, markerIndex + mediaId.length());
                }
            }
        }

        int pageIndex = StringUtils.lastIndexOfIgnoreCase(identifier, "page");
        // Requiring an index above zero keeps an identifier that starts with page from collapsing
        // to an empty id.
        if (pageIndex > 0) {
            String pageNumber = identifier.substring(pageIndex + "page".length());
            if (StringUtils.isNumeric(pageNumber)) {
                return identifier.substring(0, pageIndex);
            }
        }

        return identifier;
    }

    /**
     * Lookup without a user, used by the entry points that have none; the MediaVo is then fetched
     * through the three-argument getMediaXml.
     */
    private MediaLookup lookupMedia(LunaCollectionId lunaCollectionId, String mediaId) {
        return lookupMedia(lunaCollectionId, mediaId, null, false);
    }

    /**
     * Fills a MediaLookup from two independent sources; a failure of either leaves that part null
     * and is logged only at debug level. UnauthorizedException from the MediaVo lookup is rethrown
     * so callers see the access failure. A non-numeric mediaId makes the Media lookup fail and
     * leaves only the MediaVo.
     */
    private MediaLookup lookupMedia(LunaCollectionId lunaCollectionId, String mediaId, User user, boolean isSuperAdmin) {
        MediaLookup lookup = new MediaLookup();
        try {
            MediaService mediaService = new MediaService();
            Media media = mediaService.getMediaById(lunaCollectionId, Long.parseLong(mediaId));
            lookup.setMedia(media);
        } catch (Exception ex) {
            logger.debug("MediaService lookup failed for media {} in {}: {}", mediaId, lunaCollectionId, ex.getMessage());
        }

        try {
            MediaVo mediaVo = user == null
                    ? inscribe.getMediaXml(lunaCollectionId, mediaId, true)
                    : inscribe.getMediaXml(lunaCollectionId, mediaId, true, user, isSuperAdmin);
            lookup.setMediaVo(mediaVo);
        } catch (UnauthorizedException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.debug("MediaVo lookup failed for media {} in {}: {}", mediaId, lunaCollectionId, ex.getMessage());
        }

        return lookup;
    }

    /**
     * Resolve the media type and, for images and books, an image URL
     * used for alt-text generation.
     */
    AltTextSource resolveAltTextSource(LunaCollectionId cid, String mediaId, String collectionId, User user) {
        return resolveAltTextSource(cid, mediaId, collectionId, user, false);
    }

    AltTextSource resolveAltTextSource(LunaCollectionId cid, String mediaId, String collectionId, User user, boolean isSuperAdmin) {
        // Images use the same source URL a request would use, books use a size-based thumbnail,
        // and every other type gets a null image URL alongside its type and MediaVo.
        MediaLookup lookup = lookupMedia(cid, mediaId, user, isSuperAdmin);
        AiMediaType mediaType = resolveMediaType(lookup.getMediaType(), lookup.getFileName(), lookup.getSourceHintUrl());
        String imageUrl = null;
        if (mediaType == AiMediaType.IMAGE) {
            imageUrl = resolveSourceUrl(cid, mediaId, collectionId, user, lookup);
        } else if (mediaType == AiMediaType.BOOK) {
            imageUrl = resolveBookThumbnailUrl(lookup.getMedia(), lookup.getMediaVo(), cid);
        }
        return new AltTextSource(mediaType, imageUrl, lookup.getMediaVo());
    }

    /**
     * Picks a book thumbnail from Media sizes 2, 1, 0 in that order or, only when Media is null,
     * from MediaVo sizes 2 down to 0 with any SPS key filled in from the collection. The first
     * non-blank candidate ends the search even if filling it fails, which leaves null. A result
     * whose path ends in .book is rejected.
     */
    static String resolveBookThumbnailUrl(Media media, MediaVo mediaVo, LunaCollectionId cid) {
        String url = null;
        if (media != null) {
            for (String candidate : new String[]{media.getUrlSize2(), media.getUrlSize1(), media.getUrlSize0()}) {
                if (StringUtils.isNotBlank(candidate)) {
                    url = candidate;
                    break;
                }
            }
        } else if (mediaVo != null) {
            for (int size = 2; size >= 0; size--) {
                String candidate = mediaVo.getUrlSize(size);
                if (StringUtils.isNotBlank(candidate)) {
                    try {
                        // The collection is loaded only when the candidate contains an SPS key;
                        // otherwise fillSpsInUrl receives null.
                        Collection collection = MediaVo.extractSpsKeyInUrl(candidate) == null
                                ? null
                                : CollectionService.getCollectionById(cid);
                        url = MediaVo.fillSpsInUrl(candidate, collection);
                        break;
                    } catch (Exception ex) {
                        logger.debug("Could not resolve book thumbnail SPS URL: {}", ex.getMessage());
                        break;
                    }
                }
            }
        }

        if (StringUtils.isBlank(url)) {
            return null;
        }

        // Query and fragment are removed first, so a .book path followed by parameters is still
        // recognised.
        String path = StringUtils.substringBefore(StringUtils.substringBefore(url, "?"), "#");
        if (StringUtils.endsWithIgnoreCase(path, ".book")) {
            return null;
        }
        return url;
    }

    /**
     * Prefers Media's largest available URL; otherwise builds an image path from the MediaVo and
     * the collection, capped at the user's resolution, and uses the first element of the returned
     * array. Null means no URL could be resolved, which buildRequestInternal reports as
     * unsupported.
     */
    private String resolveSourceUrl(LunaCollectionId lunaCollectionId, String mediaId, String collectionId, User user, MediaLookup lookup) {
        Media media = lookup.getMedia();
        if (media != null && StringUtils.isNotBlank(media.getLargestUrlAvailable())) {
            return media.getLargestUrlAvailable();
        }

        MediaVo mediaVo = lookup.getMediaVo();
        if (mediaVo == null) {
            return null;
        }

        try {
            int maxResolution = getCollectionMaxResolution(collectionId, user);
            Collection collection = CollectionService.getCollectionById(lunaCollectionId);
            Object[] imageInfo = ImageExportProcessor.buildImagePath(collection, mediaVo, maxResolution);
            if (imageInfo != null && imageInfo.length > 0 && imageInfo[0] != null) {
                return String.valueOf(imageInfo[0]);
            }
        } catch (Exception ex) {
            logger.error("Unable to resolve media source URL for {} in {}: {}", mediaId, collectionId, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Resolution level for the collection from the user's credentials, capped at
     * MAX_AI_GEN_RESOLUTION; 0 when there is no user, no credentials, a blank collection id or no
     * entry. Example: authorized [A, B] with levels [4, 9] and collection B give min(9, 6) = 6.
     */
    private int getCollectionMaxResolution(String collectionId, User user) {
        if (user == null || user.getCredentials() == null || StringUtils.isBlank(collectionId)) {
            return 0;
        }

        Map<String, Integer> byCollection = buildCollectionResolutionMap(
                user.getCredentials().getAuthorizedCollectionIds(),
                user.getCredentials().getMaxResolutions()
        );
        // The lookup uses the raw collection id string, so it must equal the credential's id
        // exactly.
        Integer maxResolution = byCollection.get(collectionId);
        int value = maxResolution == null ? 0 : maxResolution;
        return Math.min(value, MAX_AI_GEN_RESOLUTION);
    }

    /**
     * Pairs ids and levels by position; extra elements of the longer list are ignored, a repeated
     * id keeps its last level, and a null list gives an empty map.
     */
    private Map<String, Integer> buildCollectionResolutionMap(List<String> collectionIds, List<Integer> resolutions) {
        Map<String, Integer> map = new HashMap<>();
        if (collectionIds == null || resolutions == null) {
            return map;
        }
        int size = Math.min(collectionIds.size(), resolutions.size());
        for (int i = 0; i < size; i++) {
            map.put(collectionIds.get(i), resolutions.get(i));
        }
        return map;
    }

    /**
     * Loads the record, takes the first entity under entityList, converts it to the API XML shape
     * and then to JSON text. Null when the record, document or converted entity is missing; lookup
     * and conversion errors propagate to buildRequestInternal, which turns them into an
     * unsupported result.
     */
    private String buildMetadataText(String recordId, LunaCollectionId lunaCollectionId, User user) throws Exception {
        Record record = inscribe.getRecord(lunaCollectionId, Template.entityType.Record, "", recordId, user, -1, false);
        if (record == null || record.getDocument() == null) {
            return null;
        }

        Element primaryEntity = (Element) record.getDocument().selectSingleNode("//descendant-or-self::entityList/entity");
        Element apiEntity = RecordXMLMapper.convertToApiXml(primaryEntity);
        if (apiEntity == null) {
            return null;
        }

        return elementToJson(apiEntity);
    }

    /**
     * Read the record's field name/value pairs. Returns an empty list when the
     * record cannot be resolved.
     */
    List<String[]> readRecordFieldPairs(String recordId, LunaCollectionId cid, User user) {
        // Errors from the record lookup or the field extraction become an empty list, logged at
        // debug level.
        try {
            Record record = inscribe.getRecord(cid, Template.entityType.Record, "", recordId, user, -1, false);
            return extractRecordFieldPairs(record);
        } catch (Exception ex) {
            logger.debug("Could not read record field pairs for {}: {}", recordId, ex.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Uses the first entityList entity; a missing record or document gives an empty list.
     */
    static List<String[]> extractRecordFieldPairs(Record record) {
        if (record == null || record.getDocument() == null) {
            return Collections.emptyList();
        }
        Element primaryEntity = (Element) record.getDocument().selectSingleNode("//descendant-or-self::entityList/entity");
        return extractRecordFieldPairs(primaryEntity);
    }

    /**
     * Flatten an entity element, including nested entities, into ordered name/value pairs.
     * All non-blank values of fields with the same name merge into a single "; "-separated pair.
     */
    static List<String[]> extractRecordFieldPairs(Element primaryEntity) {
        List<String[]> pairs = new ArrayList<>();
        if (primaryEntity == null) {
            return pairs;
        }
        // The LinkedHashMap keeps field names in first-seen order, including names first met
        // inside nested entities.
        Map<String, List<String>> byName = new LinkedHashMap<>();
        collectRecordFieldValues(primaryEntity, byName);
        for (Map.Entry<String, List<String>> entry : byName.entrySet()) {
            // Names whose fields held only blank values were registered by the collector but are
            // skipped here. Example: title with value A, and subject with values X, a blank and,
            // in a nested entity, Y give [title, A] and [subject, X; Y].
            if (!entry.getValue().isEmpty()) {
                StringBuilder joined = new StringBuilder();
                for (String value : entry.getValue()) {
                    if (joined.length() > 0) {
                        joined.append("; ");
                    }
                    joined.append(value);
                }
                pairs.add(new String[]{entry.getKey(), joined.toString()});
            }
        }
        return pairs;
    }

    /**
     * Walks only direct children: entity children recurse, field children with a non-blank name
     * contribute their non-blank value texts, and other elements are ignored. Values are kept
     * untrimmed.
     */
    private static void collectRecordFieldValues(Element entity, Map<String, List<String>> byName) {
        for (Object childObject : entity.elements()) {
            Element field = (Element) childObject;
            if ("entity".equals(field.getName())) {
                collectRecordFieldValues(field, byName);
                continue;
            }
            if (!"field".equals(field.getName())) {
                continue;
            }
            String name = field.attributeValue("name");
            if (StringUtils.isBlank(name)) {
                continue;
            }
            List<String> values = byName.get(name);
            if (values == null) {
                values = new ArrayList<>();
                byName.put(name, values);
            }
            for (Object valueObject : field.elements("value")) {
                String value = ((Element) valueObject).getText();
                if (StringUtils.isNotBlank(value)) {
                    values.add(value);
                }
            }
        }
    }

    /**
     * Reads the element's XML into a JSON tree with Jackson's XML mapper and serializes that tree;
     * a new XmlMapper is created on each call.
     */
    private String elementToJson(Element element) throws Exception {
        String xml = element.asXML();
        XmlMapper xmlMapper = new XmlMapper();
        JsonNode node = xmlMapper.readTree(xml.getBytes("UTF-8"));
        return objectMapper.writeValueAsString(node);
    }

    /**
     * Returns the metadata as an ordered map only when the text parses to a JSON object; blank
     * text, arrays, scalars and parse errors all give null.
     */
    private Map<String, Object> parseMetadataMap(String metadataText) {
        if (StringUtils.isBlank(metadataText)) {
            return null;
        }
        try {
            JsonNode node = objectMapper.readTree(metadataText);
            if (node == null || !node.isObject()) {
                return null;
            }
            return objectMapper.convertValue(node, LinkedHashMap.class);
        } catch (Exception ex) {
            logger.debug("Metadata JSON parsing failed: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Audio paths are judged after query and fragment are stripped and the path is lowercased,
     * with audio/mpeg as the default. Other types use the file name, or the source URL when the
     * name is null or empty, lowercased but not stripped, so a query after the extension prevents
     * a match. PDF is checked before VIDEO, so a video named x.pdf gets application/pdf. Example:
     * audio file take1.M4A gives audio/mp4.
     */
    private String resolveMimeType(AiMediaType mediaType, String fileName, String sourceUrl) {
        if (mediaType == AiMediaType.AUDIO) {
            String lowerAudioPath = StringUtils.lowerCase(StringUtils.substringBefore(StringUtils.substringBefore(
                    resolveAudioPath(fileName, sourceUrl), "?"), "#"));
            if (StringUtils.endsWith(lowerAudioPath, ".m4a") || StringUtils.endsWith(lowerAudioPath, ".aac")) {
                return "audio/mp4";
            }
            if (StringUtils.endsWith(lowerAudioPath, ".flac")) {
                return "audio/flac";
            }
            if (StringUtils.endsWith(lowerAudioPath, ".opus") || StringUtils.endsWith(lowerAudioPath, ".ogg")) {
                return "audio/ogg";
            }
            if (StringUtils.endsWith(lowerAudioPath, ".wav")) {
                return "audio/wav";
            }
            return "audio/mpeg";
        }

        String lower = StringUtils.lowerCase(StringUtils.defaultIfEmpty(fileName, sourceUrl));
        if (mediaType == AiMediaType.PDF || StringUtils.endsWith(lower, ".pdf")) {
            return "application/pdf";
        }
        if (mediaType == AiMediaType.VIDEO) {
            if (StringUtils.endsWith(lower, ".mov")) {
                return "video/quicktime";
            }
            return "video/mp4";
        }
        if (StringUtils.endsWith(lower, ".png")) {
            return "image/png";
        }
        return "image/jpeg";
    }

    /**
     * Uses the file name first, then the decoded mediafile parameter of the source URL, then the
     * URL itself; a malformed percent escape makes decoding throw IllegalArgumentException, which
     * falls back to the URL.
     */
    private String resolveAudioPath(String fileName, String sourceUrl) {
        if (StringUtils.isNotBlank(fileName)) {
            return fileName;
        }
        try {
            String mediaFile = extractQueryParameter(sourceUrl, "mediafile");
            return StringUtils.isNotBlank(mediaFile) ? mediaFile : sourceUrl;
        } catch (IllegalArgumentException ex) {
            return sourceUrl;
        }
    }

    /** Resolve the source URL of a media item without a user context. */
    public String resolveBookSourceUrl(String collectionId, String mediaId) {
        // Any failure, including an invalid collection id, is logged and returns null; without a
        // user the resolution cap is 0.
        try {
            LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
            MediaLookup lookup = lookupMedia(lunaCollectionId, mediaId);
            return resolveSourceUrl(lunaCollectionId, mediaId, collectionId, null, lookup);
        } catch (Exception ex) {
            logger.error("resolveBookSourceUrl failed for {}/{}: {}", collectionId, mediaId, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Derive a {@code m/} IIIF manifest URL for a BOOK media item. Queries Solr for the
     * full compound ID; falls back to source-URL parsing if no compound ID is found.
     *
     * @return the manifest URL, or {@code null} if it cannot be resolved.
     */
    public String resolveBookManifestUrl(String collectionId, String mediaId) {
        // The source URL is required even when a compound id is found, because the manifest URL
        // takes its origin from it.
        try {
            LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
            MediaLookup lookup = lookupMedia(lunaCollectionId, mediaId);
            String sourceUrl = resolveSourceUrl(lunaCollectionId, mediaId, collectionId, null, lookup);
            if (StringUtils.isBlank(sourceUrl)) {
                return null;
            }
            // Prefer the canonical Solr compound ID, then fall back to source-URL parsing.
            String lunaCompoundId = lookupLunaCompoundId(lunaCollectionId, mediaId);
            if (StringUtils.isNotBlank(lunaCompoundId)) {
                return buildManifestUrlFromCompoundId(sourceUrl, lunaCompoundId);
            }
            // The record id read from a wrapper mediafile path lets deriveManifestUrl build a
            // composite id; for other URLs it is null and only the IIIF path rules can apply.
            String recordId = extractRecordIdFromMediaManagerBookSource(sourceUrl, collectionId);
            return deriveManifestUrl(sourceUrl, collectionId, recordId, mediaId);
        } catch (Exception ex) {
            logger.error("resolveBookManifestUrl failed for {}/{}: {}", collectionId, mediaId, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Derive the manifest URL from an already resolved source URL by source-URL parsing
     * only, skipping the media and Solr lookups of {@link #resolveBookManifestUrl}.
     */
    public String resolveBookManifestUrlFromSource(String collectionId, String mediaId, String sourceUrl) {
        if (StringUtils.isBlank(sourceUrl)) {
            return null;
        }
        String recordId = extractRecordIdFromMediaManagerBookSource(sourceUrl, collectionId);
        return deriveManifestUrl(sourceUrl, collectionId, recordId, mediaId);
    }

    /**
     * Case-insensitive suffix check on either value; nulls count as empty and do not match.
     */
    private boolean isPdfCandidate(String fileName, String sourceUrl) {
        String lowerFile = StringUtils.lowerCase(StringUtils.defaultString(fileName));
        String lowerUrl = StringUtils.lowerCase(StringUtils.defaultString(sourceUrl));
        return lowerFile.endsWith(".pdf") || lowerUrl.endsWith(".pdf");
    }

    /**
     * Holds the two lookup results; each accessor prefers Media and falls back to the MediaVo, so
     * when Media exists the type, file name and hint URL all come from it.
     */
    private static class MediaLookup {
        private Media media;
        private MediaVo mediaVo;

        public Media getMedia() {
            return media;
        }

        public void setMedia(Media media) {
            this.media = media;
        }

        public MediaVo getMediaVo() {
            return mediaVo;
        }

        public void setMediaVo(MediaVo mediaVo) {
            this.mediaVo = mediaVo;
        }

        /**
         * The MediaVo carries the type as text; a null or non-numeric value yields null, which
         * resolveMediaType maps to UNSUPPORTED.
         */
        public Integer getMediaType() {
            if (media != null) {
                return media.getType();
            }
            if (mediaVo != null) {
                try {
                    return Integer.valueOf(mediaVo.getMediaType());
                } catch (Exception ignored) {
                    return null;
                }
            }
            return null;
        }

        public String getFileName() {
            if (media != null) {
                return media.getFileName();
            }
            if (mediaVo != null) {
                return mediaVo.getFileName();
            }
            return null;
        }

        /**
         * The MediaVo fallback tries sizes 3 down to 0, one size more than the book thumbnail
         * search; the hint only feeds the PDF suffix check in resolveMediaType.
         */
        public String getSourceHintUrl() {
            if (media != null) {
                return media.getLargestUrlAvailable();
            }
            if (mediaVo != null) {
                int[] sizes = {3, 2, 1, 0};
                for (int size : sizes) {
                    String url = mediaVo.getUrlSize(size);
                    if (StringUtils.isNotBlank(url)) {
                        return url;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Outcome of a build: supported results carry a request body and the source URL, unsupported
     * ones carry the failure JSON. The media type starts as UNSUPPORTED and stays so when building
     * failed before the type was resolved; supported and unsupported return this, so they can end
     * a return statement.
     */
    public static class BuildResult {
        private AiRequestBody requestBody;
        private String mediaId;
        private String collectionId;
        private String sourceUrl;
        private AiMediaType mediaType = AiMediaType.UNSUPPORTED;
        private boolean supported;
        private String failureJson;

        /**
         * Sets only the flag and the URL; the request body has to be set separately beforehand, as
         * buildRequestInternal does.
         */
        public BuildResult supported(String sourceUrl) {
            this.supported = true;
            this.sourceUrl = sourceUrl;
            return this;
        }

        public BuildResult unsupported(String failureJson) {
            this.supported = false;
            this.failureJson = failureJson;
            return this;
        }

        public AiRequestBody getRequestBody() {
            return requestBody;
        }

        public void setRequestBody(AiRequestBody requestBody) {
            this.requestBody = requestBody;
        }

        public String getMediaId() {
            return mediaId;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }

        public String getCollectionId() {
            return collectionId;
        }

        public void setCollectionId(String collectionId) {
            this.collectionId = collectionId;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public AiMediaType getMediaType() {
            return mediaType;
        }

        public void setMediaType(AiMediaType mediaType) {
            this.mediaType = mediaType;
        }

        public boolean isSupported() {
            return supported;
        }

        public String getFailureJson() {
            return failureJson;
        }
    }
}
