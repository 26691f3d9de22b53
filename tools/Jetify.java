// Rewrites old support-library AARs (android.support.*) to AndroidX with the served
// Jetifier (com.android.tools.build.jetifier:jetifier-processor), as the Android Gradle
// plugin does with android.enableJetifier=true. Run by tools/android-prepare.sh:
//   java -cp '<jetifier jars>/*' tools/Jetify.java IN.aar OUT.aar [IN.aar OUT.aar ...]
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Set<FileMapping> files = new LinkedHashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            files.add(new FileMapping(new File(args[i]), new File(args[i + 1])));
        }
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false /* reversed */, false /* rewriting the support library itself */,
                true /* fallback for types missing from the map */, false, false, null);
        processor.transform2(files, true, false);
    }
}
