/*
 * A plain stand-in for the Android Gradle Plugin (plugin id com.android.application), used by the
 * tests and the example only. It holds just what IntegrationIssueCheckerPlugin calls: the
 * implementation configuration, one <variant>CompileClasspath per variant extending it, and the
 * android extension with compileSdk, defaultConfig.targetSdk and applicationVariants.
 */
package com.android.application

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

class AndroidApplicationPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        def implementation = project.configurations.create("implementation")
        def variants = ["debug", "release"].collect { name ->
            project.configurations.create("${name}CompileClasspath").extendsFrom(implementation)
            [name: name]
        }
        project.extensions.create("android", AndroidExtension, project.objects.newInstance(DefaultConfig), variants)
    }

    static class AndroidExtension {
        Integer compileSdk
        final DefaultConfig defaultConfig
        final List applicationVariants

        AndroidExtension(DefaultConfig defaultConfig, List applicationVariants) {
            this.defaultConfig = defaultConfig
            this.applicationVariants = applicationVariants
        }

        void defaultConfig(Action<DefaultConfig> action) {
            action.execute(defaultConfig)
        }
    }

    static class DefaultConfig {
        Integer targetSdk
    }
}
