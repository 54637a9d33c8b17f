// Stand-in for Media3's DefaultExtractorsFactory (androidx.media3 cannot run here; nothing is
// decoded, so it has no members).
package androidx.media3.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
