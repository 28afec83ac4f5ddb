/*
 * Keeps six versioned term repositories, stored as JSON files, in step with the versions named in
 * a remote config, and serves DJ replies, recommendations, filters and commands from them.
 * applyRemoteConfig passes each non-empty version to a refresh method, which compares it with the
 * version stored in AppPreferences and starts a TermRepoApi fetch when they differ. Each reply
 * callback writes the repository file and only then records the version. Readers load the files
 * through synchronized helpers, and some keep the parsed result in a static field. fetchAll
 * refreshes the customized sentence list with no version check.
 */
package com.lanvino.Utils;

import android.text.TextUtils;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Bots.Managers.WombatMissionManager;
import com.lanvino.Utils.Bots.prompts.wombat.MissionList;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMission;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.api.TermRepoApi;
import com.lanvino.core.model.term.CommandTerm;
import com.lanvino.core.model.term.ExcludingTermPicker;
import com.lanvino.core.model.term.IntroTerm;
import com.lanvino.core.model.term.ListTerm;
import com.lanvino.core.model.term.PickTerm;
import com.lanvino.core.model.term.RemoteConfig;
import com.lanvino.core.model.term.SentenceList;
import com.lanvino.core.model.term.TermCommandList;
import com.lanvino.core.model.term.TermFilter;
import com.lanvino.core.model.term.TermNameList;
import com.lanvino.core.model.term.TermPicker;
import com.lanvino.core.model.term.TermRepository;
import com.lanvino.core.model.term.TermSentence;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RemoteConfigSync {

	public static void applyRemoteConfig(RemoteConfig remoteConfig) {
		// A null config changes nothing; otherwise each of the six entries is checked on its own,
		// and an empty or null version skips only that entry.
		if (remoteConfig != null) {

			String versionIntro = remoteConfig.getIntroVersion();
			if (!TextUtils.isEmpty(versionIntro)) {
				refreshIntro(versionIntro);
			}

			String versionLove = remoteConfig.getLoveVersion();
			if (!TextUtils.isEmpty(versionLove)) {
				refreshLove(versionLove);
			}

			String versionDjRecommend = remoteConfig.getDjRecommendVersion();
			if (!TextUtils.isEmpty(versionDjRecommend)) {
				refreshDjRecommend(versionDjRecommend);
			}

			String versionYoutubeLyricsFilter = remoteConfig.getYoutubeLyricsFilterVersion();
			if (!TextUtils.isEmpty(versionYoutubeLyricsFilter)) {
				refreshLyricsFilter(versionYoutubeLyricsFilter);
			}

			String versionDjRemoteCommand = remoteConfig.getDjRemoteCommandVersion();
			if (!TextUtils.isEmpty(versionDjRemoteCommand)) {
				refreshDjRemoteCommand(versionDjRemoteCommand);
			}

			String versionDjFilter = remoteConfig.getDjFilterVersion();
			if (!TextUtils.isEmpty(versionDjFilter)) {
				refreshDjFilter(versionDjFilter);
			}
		}
	}

	/**
	 * Returns whether a fetch was started: no stored version or any string difference triggers it,
	 * e.g. stored "3" and announced "4" fetch, while "4" and "4" skip. The same pattern repeats
	 * for the other five repositories.
	 */
	private static boolean refreshIntro(final String version) {
		boolean shouldFetchUpdate;

		String cacheVersion = getIntroCache();
		shouldFetchUpdate = cacheVersion == null || !cacheVersion.equals(version);

		if (shouldFetchUpdate) {
			fetchIntro(version);
		}

		return shouldFetchUpdate;
	}

	private static void fetchIntro(final String version) {
		TermRepoApi.fetchTermIntro(version, new OneTalkServer.ReplyCallback() {
			@Override
			public void onResult(int resultCode, Object object) {
				// Only a reply of the expected type is stored; the file is written before the
				// version is recorded, so if writing throws the old version remains and the same
				// announced version is fetched again next time.
				if(object instanceof ExcludingTermPicker){
					ExcludingTermPicker termPicker = (ExcludingTermPicker) object;
					saveIntro(termPicker);
					setIntroCache(version);
				}
				else if(object instanceof String){
					// Every listed error code falls through to default and breaks, so an error
					// reply leaves both file and stored version as they were and the next config
					// with that version retries.
					switch((String)object){
						case "err_timeout":
						case "err_failed_bad_request":
						case "err_failed":
						default:
							break;
					}
				}
			}
		});
	}

	private static boolean refreshLove(final String version) {
		boolean shouldFetchUpdate;

		String cacheVersion = getLoveCache();
		shouldFetchUpdate = cacheVersion == null || !cacheVersion.equals(version);

		if (shouldFetchUpdate) {
			fetchLove(version);
		}

		return shouldFetchUpdate;
	}

	private static void fetchLove(final String version) {
		TermRepoApi.fetchTermLove(version, new OneTalkServer.ReplyCallback() {
			@Override
			public void onResult(int resultCode, Object object) {
				// A TermRepository reply replaces repo_love.json, the source of love terms in
				// collectCandidates.
				if(object instanceof TermRepository){
					TermRepository love = (TermRepository) object;
					saveLove(love);
					setLoveCache(version);
				}
				else if(object instanceof String){
					switch((String)object){
						case "err_timeout":
						case "err_failed_bad_request":
						case "err_failed":
						default:
							break;
					}
				}
			}
		});
	}

	private static boolean refreshDjRecommend(final String version) {
		boolean shouldFetchUpdate;

		String cacheVersion = getDjRecommendCache();
		shouldFetchUpdate = cacheVersion == null || !cacheVersion.equals(version);

		if (shouldFetchUpdate) {
			fetchDjRecommend(version);
		}

		return shouldFetchUpdate;
	}

	private static boolean refreshLyricsFilter(final String version) {
		boolean shouldFetchUpdate;

		String cacheVersion = getLyricsFilterCache();
		shouldFetchUpdate = cacheVersion == null || !cacheVersion.equals(version);

		if (shouldFetchUpdate) {
			fetchLyricsFilter(version);
		}

		return shouldFetchUpdate;
	}

	private static boolean refreshDjFilter(final String version) {
		boolean shouldFetchUpdate;

		String cacheVersion = getDjFilterCache();
		// A change here also matters to filterDjText, whose in-memory filter is replaced only when
		// fetchDjFilter's reply arrives.
		shouldFetchUpdate = cacheVersion == null || !cacheVersion.equals(version);

		if (shouldFetchUpdate) {
			fetchDjFilter(version);
		}

		return shouldFetchUpdate;
	}

	private static boolean refreshDjRemoteCommand(final String version) {
		boolean shouldFetchUpdate;

		String cacheVersion = getDjRemoteCache();
		shouldFetchUpdate = cacheVersion == null || !cacheVersion.equals(version);

		if (shouldFetchUpdate) {
			fetchDjRemoteCommand(version);
		}

		return shouldFetchUpdate;
	}

	/**
	 * Downloads the customized sentence list on every call and overwrites
	 * repo_love_customized.json; no version is compared or recorded, and an error reply keeps the
	 * existing file.
	 */
	public static void fetchAll() {
		TermRepoApi.fetchSweetSentence(new OneTalkServer.ReplyCallback() {
			@Override
			public void onResult(int resultCode, Object object) {
				if (object instanceof SentenceList) {
					SentenceList termCustomizedSentence = (SentenceList) object;
					saveLoveCustomized(termCustomizedSentence);

				} else if (object instanceof String) {
					switch ((String) object) {
						case "err_timeout":
						case "err_failed_bad_request":
						case "err_failed":
						default:
							break;
					}
				}
			}
		});

	}

	private static void fetchLyricsFilter(final String version) {
		TermRepoApi.fetchLyricsFilter(version, new OneTalkServer.ReplyCallback() {
			@Override
			public void onResult(int resultCode, Object object) {
				// The file is replaced but lyricsFilterWords is not cleared, so
				// getLyricsFilterWords keeps returning the list it loaded earlier in this process.
				if(object instanceof TermNameList){
					TermNameList filter = (TermNameList)object;
					saveLyricsFilter(filter);
					setLyricsFilterCache(version);
				}
				else if(object instanceof String){
					switch((String)object){
						case "err_timeout":
						case "err_failed_bad_request":
						case "err_failed":
						default:
							break;
					}
				}
			}
		});
	}

	private static void fetchDjFilter(final String version) {
		TermRepoApi.fetchDjFilter(version, new OneTalkServer.ReplyCallback() {
			@Override
			public void onResult(int resultCode, Object object) {
				if(object instanceof TermFilter){
					TermFilter djFilter = (TermFilter)object;
					saveDjFilter(djFilter);
					// Unlike the other fetches, this also swaps the in-memory filter, so
					// filterDjText uses the new terms without rereading the file.
					djFilterCache = djFilter;
					setDjFilterCache(version);
				}
				else if(object instanceof String){
					switch((String)object){
						case "err_timeout":
						case "err_failed_bad_request":
						case "err_failed":
						default:
							break;
					}
				}
			}
		});
	}

	private static void fetchDjRecommend(final String version) {
		TermRepoApi.fetchDjRecommend(version, new OneTalkServer.ReplyCallback() {
			@Override
			public void onResult(int resultCode, Object object) {
				// Stored for getDjRecommendation, which loads the file on each call, so the new
				// picker takes effect at once.
				if(object instanceof TermPicker){
					TermPicker picker = (TermPicker)object;
					saveDjRecommend(picker);
					setDjRecommendCache(version);
				}
				else if(object instanceof String){
					switch((String)object){
						case "err_timeout":
						case "err_failed_bad_request":
						case "err_failed":
						default:
							break;
					}
				}
			}
		});
	}

	private static void fetchDjRemoteCommand(final String version) {
		TermRepoApi.fetchDjRemoteCommand(version, new OneTalkServer.ReplyCallback() {
			@Override
			public void onResult(int resultCode, Object object) {
				// djCommandCache is not cleared here; getDjCommands reads the new file only while
				// that field is still null.
				if(object instanceof TermCommandList){
					TermCommandList commands = (TermCommandList)object;
					saveDjRemoteCommand(commands);
					setDjRemoteCache(version);
				}
				else if(object instanceof String){
					switch((String)object){
						case "err_timeout":
						case "err_failed_bad_request":
						case "err_failed":
						default:
							break;
					}
				}
			}
		});
	}

	/**
	 * Loads the recommendation picker from file on every call and picks a term for the region's
	 * locales; any exception, such as from a picker that failed to load, yields null.
	 */
	public static ListTerm getDjRecommendation() {
		ListTerm result = null;

		try {
			LocaleCode[] locales = LocaleCode.getLocalesForRegion();
			TermPicker picker = loadDjRecommend();
			ListTerm term = picker.pickTerm(locales);
			result = term;

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Returns the text of one randomly chosen candidate, or null if there is none or anything
	 * throws. A love term gives its word, prefixed by an intro word when it is marked intro; a
	 * customized sentence gives its sentence. The chosen term's index or uuid, and any intro
	 * index, are set on the latest mission, and the loaded mission list is saved.
	 */
	public static String pickRandomDjReply() {

		String processedResult = null;
		WombatMission latestMission = null;
		MissionList loadedMissions = null;

		try {
			loadedMissions = WombatMissionManager.loadMissions();
			// A null mission list leaves latestMission null, so no index is recorded and nothing
			// is saved.
			latestMission = loadedMissions != null ? loadedMissions.getLatest() : null;

			LocaleCode[] locales = LocaleCode.getLocalesForRegion();
			List<Object> candidates = collectCandidates(locales);

			Object selectedRecord = null;

			if (!candidates.isEmpty()) {
				Random rng = new Random();
				// nextInt(size) gives 0 to size - 1 with equal chance; with 4 candidates each has
				// probability 1/4.
				selectedRecord = candidates.get(rng.nextInt(candidates.size()));
			}

			if (selectedRecord != null) {
				if (selectedRecord instanceof IntroTerm) {

					IntroTerm termLoveDTO = (IntroTerm) selectedRecord;

					if (latestMission != null) {
						latestMission.setTermLoveIndex(termLoveDTO.getIndex());
					}

					processedResult = termLoveDTO.getWord();

					// The intro is picked from repo_intro.json for the same locales and joined
					// with no separator, e.g. intro "Hey, " and word "darling" give "Hey,
					// darling"; a missing intro file makes the whole reply null.
					if (termLoveDTO.isIntro()) {
						PickTerm introDTO = loadIntro().pickTerm(locales);
						if (latestMission != null) latestMission.setTermIntroIndex(introDTO.getIndex());
						processedResult = introDTO.getWord() + processedResult;
					}

				} else if (selectedRecord instanceof TermSentence) {

					TermSentence sweetSentenceDTO = (TermSentence) selectedRecord;
					if (latestMission != null) {
						latestMission.setTermLoveIndex(sweetSentenceDTO.getUuid());
					}

					processedResult = sweetSentenceDTO.getSentence();

				}
			}

			// Save any changes made to the mission
			if (latestMission != null) {
				// Runs whenever a latest mission exists, even if no candidate was chosen.
				WombatMissionManager.saveMissions(loadedMissions);
			}

		} catch (Exception e) {
			// Discards any partly built text, so a failure never returns a word without its intro.
			processedResult = null;
		}

		return processedResult;
	}

	/**
	 * Filled once from repo_youtube_lyrics_filter.json and then reused for the rest of the
	 * process.
	 */
	private static List<String> lyricsFilterWords;

	public static List<String> getLyricsFilterWords() {
		List<String> filterWords = null;
		try {
			// If loading throws, the field stays null, null is returned, and the next call tries
			// again.
			if (lyricsFilterWords == null) {
				TermNameList filter = loadLyricsFilter();
				lyricsFilterWords = filter.getDistinctWords();
			}
			filterWords = lyricsFilterWords;

		} catch (Exception e) {
		}
		return filterWords;
	}

	private static List<CommandTerm> djCommandCache;

	public static List<CommandTerm> getDjCommands() {
		List<CommandTerm> commandList;
		try {
			if (djCommandCache == null) {
				TermCommandList commandDTO = loadDjRemoteCommand();
				djCommandCache = commandDTO.getCommands();
			}
			commandList = djCommandCache;

		} catch (Exception e) {
			// A fresh empty list on failure, not stored, so callers never get null and later calls
			// retry the load.
			commandList = new ArrayList<>();
		}

		return commandList;
	}

	/**
	 * volatile so an assignment from fetchDjFilter's callback is visible to threads calling
	 * filterDjText.
	 */
	private static volatile TermFilter djFilterCache;

	public static String filterDjText(String message) {
		try {
			if (djFilterCache == null) {
				TermFilter filterDTO = loadDjFilter();
				djFilterCache = filterDTO;
			}
			// If the filter can't be loaded or stripTerm throws, the message is returned
			// unchanged.
			message = djFilterCache.stripTerm(message);

		} catch (Exception e) {
		}
		return message;
	}

	/**
	 * Term languages keyed by the short codes that fromLanguageCode matches.
	 */
	public enum LocaleCode {
		TRADITIONAL_CHINESE("ch"),
		SIMPLIFIED_CHINESE("cn"),
		JAPANESE("jp"),
		KOREAN("kr"),
		ENGLISH("en");

		private final String languageCode;

		LocaleCode(String lang) {
			languageCode = lang;
		}

		public static LocaleCode fromLanguageCode(String lang) {
			// Unmatched codes, including null, resolve to ENGLISH: "kr" gives KOREAN, "ko" gives
			// ENGLISH.
			LocaleCode resolvedLocale = ENGLISH;
			try {
				LocaleCode[] knownLocales = LocaleCode.values();
				for (LocaleCode locale : knownLocales) {
					if (locale.languageCode.equals(lang)) {
						resolvedLocale = locale;
						break;
					}
				}
			} catch (Exception e) {
			}
			return resolvedLocale;
		}

		public static LocaleCode[] getLocalesForRegion() {
			LocaleCode[] regionalLocales;

			// Maps the current region to the languages passed to term pickers and findByLanguage:
			// China gets simplified then traditional Chinese, Taiwan and Hong Kong traditional
			// only, Japan and Korea their own language plus English, and any other region English
			// only.
			FeatureFlags.LocaleKind regionKind = FeatureFlags.LocaleKind.getCurrent();
			switch (regionKind) {
				case CHINA:
					regionalLocales = new LocaleCode[]{SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE};
					break;
				case TAIWAN:
				case HONG_KONG:
					regionalLocales = new LocaleCode[]{TRADITIONAL_CHINESE};
					break;
				case JAPAN:
					regionalLocales = new LocaleCode[]{JAPANESE, ENGLISH};
					break;
				case KOREA:
					regionalLocales = new LocaleCode[]{KOREAN, ENGLISH};
					break;
				default:
					regionalLocales = new LocaleCode[]{ENGLISH};
					break;
			}

			return regionalLocales;
		}
	}

	/**
	 * Builds the reply pool in up to three widening passes, customized sentences before love terms
	 * each time: first entries neither on the missions' blocked list nor in the user-blocked
	 * files, then, if none remain, entries only not user-blocked, and finally every entry. Only
	 * love terms are filtered by language. A missing blocked file counts as empty, but a missing
	 * customized or love file makes this throw.
	 */
	private static List<Object> collectCandidates(LocaleCode... languages) {
		List<Object> finalCandidates = new ArrayList<>();
		SentenceList loveCustomized = loadLoveCustomized();
		SentenceList loveCustomizedBlocked = loadLoveCustomizedBlocked();
		if (loveCustomizedBlocked == null) {
			loveCustomizedBlocked = new SentenceList();
		}
		List<TermSentence> customizedSentences = loveCustomized.getSentences();

		TermRepository loveRepo = loadLove();
		TermRepository loveBlockedRepo = loadLoveBlocked();
		if (loveBlockedRepo == null) {
			loveBlockedRepo = new TermRepository();
		}
		List<IntroTerm> loveRecords = loveRepo.findByLanguage(languages);

		List<String> botExclusions = getBotBlockedNames();
		for (TermSentence entry : customizedSentences) {
			if (!isBlocked(entry, botExclusions) && !loveCustomizedBlocked.containsSentence(entry)) {
				finalCandidates.add(entry);
			}
		}

		for (IntroTerm entry : loveRecords) {
			if (!isBlocked(entry, botExclusions) && !loveBlockedRepo.containsTerm(entry)) {
				finalCandidates.add(entry);
			}
		}

		// E.g. if all five entries are on the missions' blocked list but none are user-blocked,
		// this pass returns all five.
		if (finalCandidates.isEmpty()) {
			for (TermSentence entry : customizedSentences) {
				if (!loveCustomizedBlocked.containsSentence(entry)) {
					finalCandidates.add(entry);
				}
			}
			for (IntroTerm entry : loveRecords) {
				if (!loveBlockedRepo.containsTerm(entry)) {
					finalCandidates.add(entry);
				}
			}
		}

		if (finalCandidates.isEmpty()) {
			// Last resort, so the pool is empty only when both sources are empty.
			finalCandidates.addAll(customizedSentences);
			finalCandidates.addAll(loveRecords);
		}
		return finalCandidates;
	}

	private static List<String> getBotBlockedNames() {
		// Empty when no missions are stored, so nothing is excluded on that basis.
		List<String> blockedNames = new ArrayList<>();
		MissionList loadedMissions = WombatMissionManager.loadMissions();
		if (loadedMissions != null) {
			blockedNames = loadedMissions.getLoveTerms();
		}
		return blockedNames;
	}

	/**
	 * Sentences match by uuid and love terms by index, both against the same blocked strings with
	 * exact equality.
	 */
	private static boolean isBlocked(TermSentence entry, List<String> blockedNames) {
		for (String blocked : blockedNames) {
			if (blocked.equals(entry.getUuid())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBlocked(IntroTerm entry, List<String> blockedNames) {
		for (String blocked : blockedNames) {
			if (blocked.equals(entry.getIndex())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The save and load helpers are static synchronized and share the class lock, so no read or
	 * write of any repository file through them overlaps another.
	 */
	private static synchronized void saveIntro(ExcludingTermPicker termIntro) {
		FileUtils.writeJsonFile("repo_intro.json", termIntro);
	}

	private static synchronized ExcludingTermPicker loadIntro() {
		String jsonContent = FileUtils.readTextFile("repo_intro.json");
		ExcludingTermPicker introRepository = GsonHelper.fromJson(jsonContent, ExcludingTermPicker.class);
		return introRepository;
	}

	private static synchronized void saveLove(TermRepository termLove) {
		FileUtils.writeJsonFile("repo_love.json", termLove);
	}

	/**
	 * collectCandidates needs this to be non-null.
	 */
	public static synchronized TermRepository loadLove() {
		String jsonContent = FileUtils.readTextFile("repo_love.json");
		TermRepository loveRepository = GsonHelper.fromJson(jsonContent, TermRepository.class);
		return loveRepository;
	}

	/**
	 * Writes the file that collectCandidates reads to exclude love terms from the pool.
	 */
	public static synchronized void saveLoveBlocked(TermRepository termLoveBlocked) {
		FileUtils.writeJsonFile("repo_love_blocked.json", termLoveBlocked);
	}

	public static synchronized TermRepository loadLoveBlocked() {
		String jsonContent = FileUtils.readTextFile("repo_love_blocked.json");
		TermRepository loveBlockedRepository = GsonHelper.fromJson(jsonContent, TermRepository.class);
		return loveBlockedRepository;
	}

	private static synchronized void saveDjRecommend(TermPicker djRecommendationTermPicker) {
		FileUtils.writeJsonFile("repo_dj_recommend.json", djRecommendationTermPicker);
	}

	private static synchronized TermPicker loadDjRecommend() {
		String jsonContent = FileUtils.readTextFile("repo_dj_recommend.json");
		TermPicker djRecommendationPicker = GsonHelper.fromJson(jsonContent, TermPicker.class);
		return djRecommendationPicker;
	}

	public static synchronized void saveLoveCustomized(SentenceList loveCustomized) {
		FileUtils.writeJsonFile("repo_love_customized.json", loveCustomized);
	}

	public static synchronized SentenceList loadLoveCustomized() {
		String jsonContent = FileUtils.readTextFile("repo_love_customized.json");
		SentenceList loveCustomizedRepository = GsonHelper.fromJson(jsonContent, SentenceList.class);
		return loveCustomizedRepository;
	}

	/**
	 * Writes the file collectCandidates reads to exclude customized sentences.
	 */
	public static synchronized void saveLoveCustomizedBlocked(SentenceList blocked) {
		FileUtils.writeJsonFile("repo_love_customized_blocked.json", blocked);
	}

	public static synchronized SentenceList loadLoveCustomizedBlocked() {
		String jsonContent = FileUtils.readTextFile("repo_love_customized_blocked.json");
		SentenceList loveCustomizedBlockedRepository = GsonHelper.fromJson(jsonContent, SentenceList.class);
		return loveCustomizedBlockedRepository;
	}

	private static synchronized void saveLyricsFilter(TermNameList filterListDTO) {
		FileUtils.writeJsonFile("repo_youtube_lyrics_filter.json", filterListDTO);
	}

	private static synchronized TermNameList loadLyricsFilter() {
		String jsonContent = FileUtils.readTextFile("repo_youtube_lyrics_filter.json");
		TermNameList lyricsFilter = GsonHelper.fromJson(jsonContent, TermNameList.class);
		return lyricsFilter;
	}

	private static synchronized void saveDjFilter(TermFilter djFilterDTO) {
		FileUtils.writeJsonFile("repo_dj_filter.json", djFilterDTO);
	}

	private static synchronized TermFilter loadDjFilter() {
		String jsonContent = FileUtils.readTextFile("repo_dj_filter.json");
		TermFilter djFilter = GsonHelper.fromJson(jsonContent, TermFilter.class);
		return djFilter;
	}

	private static synchronized void saveDjRemoteCommand(TermCommandList termCommandListDTO) {
		FileUtils.writeJsonFile("repo_dj_remote_command.json", termCommandListDTO);
	}

	private static synchronized TermCommandList loadDjRemoteCommand() {
		String jsonContent = FileUtils.readTextFile("repo_dj_remote_command.json");
		TermCommandList commandList = GsonHelper.fromJson(jsonContent, TermCommandList.class);
		return commandList;
	}

	/**
	 * The version getters and setters below read and write the AppPreferences values that the
	 * refresh methods compare with announced versions.
	 */
	private static void setIntroCache(String version) {
		AppPreferences.getInstance().setRepoIntroVersion(version);
	}

	private static String getIntroCache() {
		return AppPreferences.getInstance().getRepoIntroVersion();
	}

	private static void setLoveCache(String version) {
		AppPreferences.getInstance().setRepoLoveVersion(version);
	}

	private static String getLoveCache() {
		return AppPreferences.getInstance().getRepoLoveVersion();
	}

	private static void setDjRecommendCache(String version) {
		AppPreferences.getInstance().setRepoDjRecommendVersion(version);
	}

	private static String getDjRecommendCache() {
		return AppPreferences.getInstance().getRepoDjRecommendVersion();
	}

	private static void setLyricsFilterCache(String version) {
		AppPreferences.getInstance().setRepoYoutubeLyricsFilterVersion(version);
	}

	private static String getLyricsFilterCache() {
		return AppPreferences.getInstance().getRepoYoutubeLyricsFilterVersion();
	}

	private static void setDjFilterCache(String version) {
		AppPreferences.getInstance().setRepoDjFilterVersion(version);
	}

	private static String getDjFilterCache() {
		return AppPreferences.getInstance().getRepoDjFilterVersion();
	}

	private static void setDjRemoteCache(String version) {
		AppPreferences.getInstance().setRepoDjRemoteCommandVersion(version);
	}


	private static String getDjRemoteCache() {
		return AppPreferences.getInstance().getRepoDjRemoteCommandVersion();
	}
}
