// Bare declaration for Media3's extractor input / DataReader (app.runtime.DataRequest, which nothing creates).
package app.source;

public interface MediaInput {
}
