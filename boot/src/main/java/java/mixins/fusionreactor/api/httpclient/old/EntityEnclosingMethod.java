package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.api.MixinReflection;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.httpclient.shared.HttpClientMixinUtils;

/** PostMethod, PutMethod and the other Commons HttpClient 3 methods with a request body. */
@ClassMatcher(value = {"org/apache/commons/httpclient/methods/EntityEnclosingMethod"},
        interfaceType = EntityEnclosingMethod.IFREntityEnclosingMethod.class)
public abstract class EntityEnclosingMethod {
    public interface IFREntityEnclosingMethod {
        /** The bytes of a byte-array or string request entity, or null. */
        byte[] $fr$getContent();

        /** The request entity's content type, or null. */
        String $fr$getContentType();
    }

    @MixinMethod
    public byte[] $fr$getContent() {
        return HttpClientMixinUtils.requestEntityContent(MixinReflection.call(this, "getRequestEntity"));
    }

    @MixinMethod
    public String $fr$getContentType() {
        return (String) MixinReflection.call(MixinReflection.call(this, "getRequestEntity"), "getContentType");
    }
}
