def emptyBlock = ['Added', 'Changed', 'Deprecated', 'Removed', 'Fixed', 'Security', 'Known issues']
        .collect { "### $it\n\n- \n" }.join('\n')
assert new File(basedir, 'CHANGELOG.md').text ==
        "# Changelog\n\n---\n\n## [Unreleased/CurrentImplementation/NextRelease]\n\n" + emptyBlock
