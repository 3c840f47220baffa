package app.zenvanix;

import java.util.Locale;

/**
 * The only update page this app sends a rider to: one within the
 * repository, or else its latest release.
 */
final class UpdatePage {
  static final String REPOSITORY = "https://github.com/example-dev/downhill-revived/";
  static final String RELEASES = REPOSITORY + "releases/latest";

  private UpdatePage() {}

  static String safe(String page) {
    // The trailing slash in the prefix keeps a longer neighbouring name from matching.
    if (page == null || !page.startsWith(REPOSITORY)) return RELEASES;
    String within = page.substring(REPOSITORY.length()).toLowerCase(Locale.ROOT);
    // What parses as a different place, or writes a quote, is not within
    // the repository however it reads.
    if (within.contains("..") || within.contains("%2e") || within.contains("\\")) return RELEASES;
    for (char c : within.toCharArray()) {
      // Spaces and control characters are refused too.
      if (c <= ' ' || c == '"' || c == '\'' || c == '<' || c == '>') return RELEASES;
    }
    return page;
  }
}
