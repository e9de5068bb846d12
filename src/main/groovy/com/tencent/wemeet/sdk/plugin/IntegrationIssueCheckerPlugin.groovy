/*
 * Adds diagnostic tasks to an Android application project that check how it integrates the
 * tm-android-sdk artifact and print advice as warnings. After evaluation, it registers one task
 * per application variant. When run, each task resolves the variant's compile classpath and finds
 * the SDK version. It then checks the AndroidX flags, compileSdk, targetSdk and overlapping
 * third-party libraries. Tasks only log through logger.warn and never fail the build.
 */
package com.tencent.wemeet.sdk.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class IntegrationIssueCheckerPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.afterEvaluate {
            // 比较版本号
            // The closure below compares versions segment by segment, shorter segment first, then
            // lexically, so "3.10.0" versus "3.6.3" gives a positive length difference at "10" vs "6".
            // When every shared segment matches, the segment counts decide, so "3.6" is lower than
            // "3.6.1".
            def compareVersion = { String v1, String v2 ->
                String[] va1 = v1.split("\\.")
                String[] va2 = v2.split("\\.")
                int idx = 0
                int minLength = Math.min(va1.length, va2.length)
                int diff = 0
                while (idx < minLength
                        && (diff = va1[idx].length() - va2[idx].length()) == 0
                        && (diff = va1[idx] <=> va2[idx]) == 0) { ++idx }
                diff != 0 ? diff : va1.length - va2.length
            }

            // Each variant gets its own task, so the variant "debug" yields
            // checkDebugIntegrationIssue.
            project.android.applicationVariants.each { variant ->
                project.tasks.register("check${variant.name.capitalize()}IntegrationIssue") {
                    // The work sits in doFirst, so resolution happens only when the task runs,
                    // never at configuration time.
                    doFirst {
                        // The name matches the variant's compile classpath, such as
                        // debugCompileClasspath.
                        def configuration = project.configurations.findByName("${variant.name}CompileClasspath")
                        // The lenient view does not throw on unresolved modules, and
                        // allModuleDependencies includes transitive ones. find yields the first
                        // match or null.
                        def tmSdkDependency = configuration.resolvedConfiguration.lenientConfiguration.allModuleDependencies
                                .find { it.module.id.group == "com.tencent.wemeet" && it.module.id.name == "tm-android-sdk"}

                        if (tmSdkDependency == null) {
                            logger.warn("请添加以下依赖后再运行该task")
                            logger.warn("dependencies {\n    implementation \"com.tencent.wemeet:tm-android-sdk:\$wemeet_version\"\n}\n")
                            // Returning from the doFirst closure ends the action, so every later
                            // check is skipped.
                            return
                        }

                        def tmSdkVersion = tmSdkDependency.module.id.version
                        logger.warn("当前集成的SDK版本为：${tmSdkVersion}")

                        def properties = project.rootProject.properties
                        // Gradle properties are strings, so "false" has to be parsed rather than treated as truthy
                        def useAndroidX = properties.get("android.useAndroidX") != null && properties.get("android.useAndroidX").toString().toBoolean()
                        def enableJetifier = properties.get("android.enableJetifier") != null && properties.get("android.enableJetifier").toString().toBoolean()

                        // A warning appears when either flag is absent or anything other than
                        // "true".
                        if (!useAndroidX || !enableJetifier) {
                            logger.warn("请确保在gradle.properties文件中添加了以下内容")
                            logger.warn("android.useAndroidX=true\nandroid.enableJetifier=true\n")
                        }

                        def androidExt = project.extensions.findByName("android")

                        // The first matching branch wins. With SDK 3.6.3 and compileSdk 31 it asks
                        // for 32. With 3.6.3 and 32 no branch fires. With 3.6.0 and 30 the first
                        // two version gates fail and 30 passes the last.
                        if (compareVersion(tmSdkVersion, "3.6.3") >= 0 && androidExt.compileSdk < 32) {
                            logger.warn("请确保您的应用的compileSdk不低于32")
                        } else if (compareVersion(tmSdkVersion, "3.6.1") >= 0 && androidExt.compileSdk < 31) {
                            logger.warn("请确保您的应用的compileSdk不低于31")
                        } else if (androidExt.compileSdk < 30) {
                            logger.warn("请确保您的应用的compileSdk不低于30")
                        }

                        // The manifest advice is tied only to the variant's targetSdk, independent
                        // of the SDK version found.
                        if (variant.mergedFlavor.targetSdkVersion?.apiLevel >= 31) {
                            logger.warn("请确保在在AndroidManifest.xml中添加以下标签")
                            logger.warn("<uses-native-library\n" +
                                    "    android:name=\"libOpenCL.so\"\n" +
                                    "    android:required=\"false\"/>\n" +
                                    "<uses-native-library\n" +
                                    "    android:name=\"libGLES_mali.so\"\n" +
                                    "    android:required=\"false\"/>\n" +
                                    "<uses-native-library\n" +
                                    "    android:name=\"libPVROCL.so\"\n" +
                                    "    android:required=\"false\"/>\n" +
                                    "<uses-native-library\n" +
                                    "    android:name=\"libllvm-a3xx.so\"\n" +
                                    "    android:required=\"false\"/>\n")
                        }

                        // The same lenient resolution is walked again, from the app's own
                        // dependencies down, stopping at the SDK, so modules that only the SDK
                        // brings are left out.
                        def appDependencies = [] as LinkedHashSet
                        def walk
                        walk = { if (it.module.id != tmSdkDependency.module.id && appDependencies.add(it)) it.children.each(walk) }
                        configuration.resolvedConfiguration.lenientConfiguration.firstLevelModuleDependencies.each(walk)
                        appDependencies.each {
                            def moduleId = it.module.id
                            def dependencyName = "${moduleId.group}:${moduleId.name}:${moduleId.version}"

                            if (dependencyName.startsWith("com.tencent.imsdk:imsdk")) {
                                logger.warn("您的应用依赖了${dependencyName}，会议SDK使用了相同的库，但与您的应用依赖库的groupId与artifactId不一致，这将导致编译时出现重复类错误，可参考以下方法将该库从会议SDK排除")
                                logger.warn("implementation \"com.tencent.wemeet:tm-android-sdk:\${wemeet_version}\" {\n    exclude group: \"com.tencent.wemeet.third-party\", module: \"imsdk\"\n}\n")
                                // Inside each, return only skips to the next dependency, acting
                                // like continue.
                                return
                            }

                            if (dependencyName.startsWith("com.tencent.tbs:tbssdk")) {
                                logger.warn("您的应用依赖了${dependencyName}，会议SDK使用了相同的库，但与您的应用依赖库的groupId与artifactId不一致，这将导致编译时出现重复类错误，可参考以下方法将该库从会议SDK排除")
                                logger.warn("implementation \"com.tencent.wemeet:tm-android-sdk:\${wemeet_version}\" {\n    exclude group: \"com.tencent.wemeet.third-party\", module: \"tbssdk-dynamic\"\n}\n")
                                return
                            }

                            // This is a group-wide prefix match, so every liteav module triggers
                            // its own warning.
                            if (dependencyName.startsWith("com.tencent.liteav")) {
                                logger.warn("您的应用依赖了${dependencyName}，会议SDK使用了同类库，如果编译时发生重复类错误，可参考以下方法将该库从会议SDK排除")
                                logger.warn("implementation \"com.tencent.wemeet:tm-android-sdk:\${wemeet_version}\" {\n    exclude group: \"com.tencent.liteav\"\n}\n")
                                return
                            }
                        }

                        // This general exclusion hint is printed on every run that got past the
                        // missing-SDK check.
                        logger.warn("如果您的应用依赖了qbar、scan-lib、tmboard等腾讯公司出品的库，并在编译时发生重复类错误或同名的动态库冲突问题，可参考以下方法将该库从会议SDK排除")
                        logger.warn("implementation \"com.tencent.wemeet:tm-android-sdk:\${wemeet_version}\" {\n    exclude group: \"com.tencent.wemeet\", module: \"scan-lib\"\n    exclude group: \"com.tencent.wemeet\", module: \"whiteboard\"\n    exclude group: \"com.tencent.wemeet\", module: \"qbar\"\n}\n")
                    }
                }
            }
        }
    }
}
