/*
 * Turns a video title into likely song names. The title goes to the title-analysis Dialogflow
 * service, and a returned song parameter is used directly. Otherwise the raw title is split on
 * punctuation and bracket separators, and the pieces holding the artist or featured artist are
 * dropped. Mixed CJK-plus-Latin pieces then keep only their CJK run, and known noise phrases are
 * stripped. Candidates are appended to the results field, read through getResults, while the
 * callback receives the extracted parameter map, or null on error.
 */
package com.lanvino.Utils.ai.lookup;

import ai.api.model.AIError;
import ai.api.model.AIResponse;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.ai.AiConfigs;
import com.lanvino.Utils.ai.DialogflowClient;
import com.zqc.opencc.android.lib.ChineseConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongTitleCleaner extends SongLookupBase {
    /**
     * Each successful search appends to this list; nothing in this class clears it.
     */
    private List<String> results = new ArrayList<>();

    public void search(final String title, final ResultCallback callback) {
        DialogflowClient.getInstance().queryYoutubeTitle(title, new DialogflowClient.AiCallback() {
            @Override
            public void onResult(AIResponse response) {
                final Map<String, Object> results = AiConfigs.extractParameters(response);

                String song = (String) results.get("song");
                String artist = (String) results.get("artist");
                String artistFt = (String) results.get("artistFt");


                // A recognized song skips candidate extraction, so the artist parameters go unused
                // in that case.
                if (song != null) {
                    SongTitleCleaner.this.results.add(song);
                } else {
                    SongTitleCleaner.this.results.addAll(extractCandidates(title, artist, artistFt));
                }

                if (callback != null) {
                    callback.onResult(results);
                }
            }

            @Override
            public void onError(AIError error) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    public List<String> getResults() {
        return results;
    }

    /**
     * Artist removal runs before CJK filtering and noise stripping, so the artist is matched
     * against the raw split pieces.
     */
    private List<String> extractCandidates(String title, String artist, String artistFt) {
        List<String> candidates = new ArrayList<String>(Arrays.asList(splitByDelimiters(title)));
        String artistString = null;
        if (artist != null) {
            // Also match the artist name converted from Traditional to Simplified Chinese
            String traditionalArtistName = ChineseConverter.convert(artist, com.zqc.opencc.android.lib.ConversionType.TW2S, OneTalkApplication.getInstance());
            // Only the first piece containing either spelling is taken. If none matches,
            // artistString stays null and remove drops nothing.
            for (String text : candidates) {
                if (text.contains(artist) || text.contains(traditionalArtistName)) {
                    artistString = text;
                    break;
                }
            }
            candidates.remove(artistString);
            // If the artist piece was the only one, it is put back so one candidate survives; a
            // title split into just "Artist" stays ["Artist"].
            if (candidates.size() == 0) {
                candidates.add(artistString);
            }
        }


        // The featured artist goes through the same match, remove and restore steps, on the list
        // that already lacks the main artist piece.
        if (artistFt != null) {
            String traditionalArtistName = ChineseConverter.convert(artistFt, com.zqc.opencc.android.lib.ConversionType.TW2S, OneTalkApplication.getInstance());
            String ftString = null;
            for (String text : candidates) {
                if (text.contains(artistFt) || text.contains(traditionalArtistName)) {
                    ftString = text;
                    break;
                }
            }
            candidates.remove(ftString);

            if (candidates.size() == 0) {
                candidates.add(ftString);
            }
        }

        candidates = new ArrayList<>(keepChineseParts(candidates));

        candidates = new ArrayList<>(removeNoiseWords(candidates));

        return candidates;
    }

    /**
     * Separators include ASCII and full-width punctuation, CJK brackets and quotes, and the
     * feat./ft. markers. So "Song feat. X" splits into "Song " and " X".
     */
    private static String separatorRegex = "/|,|:|-|\u2013|&|\\[|\\]|\\(|\\)|\\{|\\}|\\||\uff5c|\u300a|\u300b|\uff3b|\uff3d|\u3010|\u3011|\u300c|\u300d|\u3008|\u3009|\"|\u201c|\u201d|\u301d|\u301e|\uff06|\uff1a|;|\uff1b|~|\uff08|\uff09|<|>|@|#|_|\u3001|feat\\.|Feat\\.|ft\\.|Ft\\.|M/V";


    /**
     * Matches a whole piece made of a CJK-ideograph run (a few punctuation marks allowed) followed
     * by a Latin-letter part; group 1 is the CJK run, including leading spaces.
     */
    private static Pattern titleArtistPattern = Pattern.compile("(\\s*[\u4e00-\u9fa5'\u2019?!,.]+)\\s*([a-zA-Z\\s'\u2019?!,.]+)");
    /**
     * Built-in list used when no remote filter list exists. Entries are removed in list order, as
     * substrings anywhere in a piece.
     */
    private static String[] noiseWords = {

            "官方完整版MV",
            "官方完整版",
            "官方劇情版",
            "Full Official Song",
            "Official HD MV",
            "Official Lyric Video",
            "Official Music Video",
            "Official HD Video",
            "Official HD Lyric Video",
            "Official Audio",
            "OFFICIAL AUDIO",
            "Music Video",
            "Official Video",
            "OFFICIAL VIDEO",
            "Official MV",
            "OFFICIAL MV",
            "官方MV",
            "官方",
            "完整版",
            "MV",
            "Official",
            "OFFICIAL",
            "M/V",
            "MTV",
            "高畫質",
            "高清",
            "超清版",
            "高音質",
            "HD",
            "4K", "4k", "1080P",
            "我是歌手",
            "好聲音",
            "歌手2017",
            "The Singer",
            "插曲",
            "主題曲",
            "OST",
            "ost",
            "Soundtrack",
            "中文主題曲",
            "電視劇",
            "電影",
            "插曲",
            "偶像劇",
            "片頭曲",
            "片尾曲",
            "國語主打",
            "中文主打",
            "年度歌曲",
            "華納",
            "華研",
            "相信音樂",
            "KKBOX",
            "2012",
            "2013",
            "2014",
            "2015",
            "2016",
            "2017",
            "2018",
            "第一季",
            "第二季",
            "第三季",
            "第四季",
            "首播完整版",
            "官方首播",
            "首播",
            "Audio",
            "单曲",
            "單曲",
            "國語版",
            "中視", "華視", "台視", "八大電視台", "三立電視台", "TVBS",
            "我是歌手官方频道",
            "湖南卫视官方版",
            "湖南卫视",
    };

    /**
     * The remote list replaces the built-in one whenever it is non-null. Each word is removed
     * wherever it occurs. A piece left blank is dropped, while surviving pieces keep their spaces:
     * "Official MV" is dropped, and " Song HD" becomes " Song ".
     */
    private static List<String> removeNoiseWords(List<String> candidates) {
        List<String> aList = new ArrayList<>();
        for (String text : candidates) {
            List<String> noiseWords = RemoteConfigSync.getLyricsFilterWords();
            if (noiseWords == null) {
                noiseWords = Arrays.asList(SongTitleCleaner.noiseWords);
            }

            for (String word : noiseWords) {
                text = text.replace(word, "");
            }
            if (text.trim().length() > 0) {
                aList.add(text);
            }
        }
        return aList;
    }

    /**
     * Full-width commas become ASCII commas before splitting, and exclamation marks, question
     * marks and the ideographic full stop are deleted. String.split drops trailing empty strings,
     * so "Artist - Song (Official MV)" gives "Artist ", " Song " and "Official MV".
     */
    private static String[] splitByDelimiters(String a) {
        return a
                .replace("\uff0c", ",")
                .replace("\uff01", "")
                .replace("!", "")
                .replace("\u3002", "")
                .replace("\uff1f", "")
                .replace("?", "")
                .split(separatorRegex);

    }

    // Keeps only the Chinese part of "Chinese English" candidates
    private static List<String> keepChineseParts(List<String> candidates) {
        List<String> aList = new ArrayList<>();
        // On any exception the original list is returned instead of the partly filtered one.
        try {
            for (String text : candidates) {
                // matches() requires the whole piece to fit the pattern, so pieces not shaped as a
                // CJK run then a Latin part are kept unchanged.
                Matcher matcher = titleArtistPattern.matcher(text);
                boolean matches = matcher.matches();
                if (matches) {
                    text = matcher.group(1);
                }
                aList.add(text);
            }
            candidates = aList;
        } catch (Exception ex) {
            // fall back to the unfiltered candidates
        }
        return candidates;
    }
}
