/*
 * Tests the integration-issue checker plugin by writing a throwaway Android project into a
 * temporary folder, running one of its check tasks through ProjectLauncher and asserting on the
 * text the task printed. System.out is swapped for one shared byte buffer for the whole class.
 * Each check call notes the buffer size before the run and decodes only the bytes added after it,
 * so earlier tests' output never leaks into a result. The project field keeps the last launched
 * project, so tests can inspect its registered tasks.
 */
package com.tencent.wemeet.sdk.plugin

import launcher.ProjectLauncher
import org.gradle.api.Project
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class IntegrationIssueCheckerPluginTest {
    /**
     * The example repository is resolved against the working directory, so these tests only find
     * their artifacts when run from the project root.
     */
    static final String REPO = new File("example/repo").absoluteFile.toURI()
    /**
     * With both flags true, the AndroidX advice stays out of the output unless a test passes other
     * properties.
     */
    static final String ANDROIDX = "android.useAndroidX=true\nandroid.enableJetifier=true"

    // Gradle's logging writes to the System.out it finds when it starts, so it is taken over once.
    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream()
    /**
     * Holds the original stream so restoreOutput can put it back after the class finishes.
     */
    static PrintStream out

    @BeforeClass
    static void captureOutput() {
        out = System.out
        // Autoflush is on so that printed lines reach OUTPUT before check reads its size back.
        System.out = new PrintStream(OUTPUT, true, "UTF-8")
    }

    @AfterClass
    static void restoreOutput() {
        System.out = out
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    Project project

    // Lays out a project folder as example/ is, runs the given task through the launcher and
    // returns what it printed.
    String check(String dependencies, String android = "compileSdk 32", String properties = ANDROIDX, String task = "checkDebugIntegrationIssue") {
        def dir = temp.newFolder()
        new File(dir, "gradle.properties").text = properties
        new File(dir, "build.gradle").text = """
            apply plugin: 'com.android.application'
            apply plugin: 'com.tencent.wemeet.sdk.integration-issue-checker'
            repositories { maven { url '$REPO' } }
            android { $android }
            dependencies { $dependencies }
        """
        // Offset into the shared buffer; the bytes before it belong to earlier runs.
        int start = OUTPUT.size()
        project = ProjectLauncher.run(dir, task)
        // Decodes only the bytes this run added, using the same UTF-8 charset the PrintStream
        // encodes with, so the Chinese messages compare exactly.
        new String(OUTPUT.toByteArray(), start, OUTPUT.size() - start, "UTF-8")
    }

    static String sdk(String version) {
        "implementation 'com.tencent.wemeet:tm-android-sdk:$version'"
    }

    @Test
    void registersOneTaskPerApplicationVariant() {
        check("")
        assert project.tasks.names.findAll { it.endsWith("IntegrationIssue") } ==
                ["checkDebugIntegrationIssue", "checkReleaseIntegrationIssue"] as SortedSet
    }

    @Test
    void withoutTheSdkPrintsOnlyTheDependencyToAdd() {
        // compileSdk 20 would otherwise trigger the compileSdk advice, so the exact match shows
        // that without the SDK only the dependency hint is printed.
        assert check("implementation 'com.tencent.liteav:LiteAVSDK_Base:11.0'", "compileSdk 20") ==
                "请添加以下依赖后再运行该task\ndependencies {\n    implementation \"com.tencent.wemeet:tm-android-sdk:\$wemeet_version\"\n}\n\n"
    }

    @Test
    void reportsTheSdkVersionResolvedTransitively() {
        assert check("implementation 'com.example:meeting-feature:1.0'").startsWith("当前集成的SDK版本为：3.10.0\n")
    }

    @Test
    void asksForTheAndroidXFlagsUnlessBothAreTrue() {
        def advice = "请确保在gradle.properties文件中添加了以下内容"
        assert !check(sdk("3.6.3")).contains(advice)
        assert check(sdk("3.6.3"), "compileSdk 32", "android.useAndroidX=true\nandroid.enableJetifier=false").contains(advice)
        assert check(sdk("3.6.3"), "compileSdk 32", "").contains(advice)
    }

    @Test
    void asksForTheCompileSdkThatTheSdkVersionNeeds() {
        // Each row is version, compileSdk and the level expected in the advice. For example,
        // 3.10.0 at 31 must ask for 32, while 3.6.3 at 32 must print no such line, so find returns
        // null.
        [["3.10.0", 31, "32"], ["3.6.3", 32, null], ["3.6.1", 30, "31"], ["3.6.1", 31, null], ["3.6.0", 29, "30"]].each { version, compileSdk, asked ->
            def gate = check(sdk(version), "compileSdk $compileSdk").readLines().find { it.startsWith("请确保您的应用的compileSdk不低于") }
            assert gate == (asked ? "请确保您的应用的compileSdk不低于$asked" : null)
        }
    }

    @Test
    void asksForTheNativeLibrariesFromTargetSdk31() {
        assert check(sdk("3.6.3"), "compileSdk 32; defaultConfig { targetSdk 31 }").contains("android:name=\"libOpenCL.so\"")
        assert !check(sdk("3.6.3"), "compileSdk 32; defaultConfig { targetSdk = 30 }").contains("uses-native-library")
        // A flavor's targetSdk counts too, and its task name includes the flavor, here demo.
        assert check(sdk("3.6.3"), "compileSdk 32; productFlavors { demo { targetSdk 31 } }", ANDROIDX, "checkDemoDebugIntegrationIssue").contains("libOpenCL.so")
    }

    @Test
    void givesExclusionAdviceForEachOverlappingLibrary() {
        // Each overlapping library must produce its own advice line, and imsdk and tbssdk must
        // each get the matching module exclusion.
        def output = check([sdk("3.6.3"), "implementation 'com.tencent.imsdk:imsdk-plus:6.9.3557'",
                "implementation 'com.tencent.tbs:tbssdk:44286'", "implementation 'com.tencent.liteav:LiteAVSDK_TRTC:11.0'"].join("\n"))
        assert output.contains("您的应用依赖了com.tencent.imsdk:imsdk-plus:6.9.3557，")
        assert output.contains("exclude group: \"com.tencent.wemeet.third-party\", module: \"imsdk\"")
        assert output.contains("您的应用依赖了com.tencent.tbs:tbssdk:44286，")
        assert output.contains("exclude group: \"com.tencent.wemeet.third-party\", module: \"tbssdk-dynamic\"")
        assert output.contains("您的应用依赖了com.tencent.liteav:LiteAVSDK_TRTC:11.0，")
        assert output.contains("您的应用依赖了com.tencent.liteav:LiteAVSDK_Base:11.0，")
        // 3.6.3 brings LiteAVSDK_Base itself, which is not the app's own dependency.
        assert !check(sdk("3.6.3")).contains("您的应用依赖了com.tencent.liteav")
    }

    @Test
    void endsEveryRunWithTheSdkWithTheGeneralExclusionHint() {
        // compileSdk 20 and empty properties make every warning print, so the general hint is
        // checked by counting back from the end of the trimmed output.
        def lines = check(sdk("3.6.0"), "compileSdk 20", "").trim().readLines()
        assert lines[-6] == "如果您的应用依赖了qbar、scan-lib、tmboard等腾讯公司出品的库，并在编译时发生重复类错误或同名的动态库冲突问题，可参考以下方法将该库从会议SDK排除"
        assert lines[-2] == "    exclude group: \"com.tencent.wemeet\", module: \"qbar\""
    }
}
