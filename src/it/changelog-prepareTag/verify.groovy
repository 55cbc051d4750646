def emptyBlock = ['Added', 'Changed', 'Deprecated', 'Removed', 'Fixed', 'Security', 'Known issues']
        .collect { "### $it\n\n- \n" }.join('\n')
def expected = "# Changelog\n\n---\n\n## [Unreleased/CurrentImplementation/NextRelease]\n\n" + emptyBlock +
        "\n---\n\n## [1.2.0] - " + java.time.LocalDate.now() +
        "\n### Added\n- a goal that prepares the changelog for tagging\n"
// the dry run leaves CHANGELOG.md as it was: else the second build would find no valid entry and fail
assert new File(basedir, 'target/CHANGELOG.md.preview.changelog-prepareTag.md').text == expected
assert new File(basedir, 'CHANGELOG.md').text == expected
