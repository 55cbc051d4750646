def md = new File(basedir, 'src/site/markdown')
def changelog = new File(md, 'CHANGELOG.md').text
assert changelog.startsWith('## Changelogs / Release notes\n\nAll notable changes to the project `it.sample:site-prepare`')
assert changelog.endsWith("\n---\n\n## [2.3.1] - " + java.time.LocalDate.now() + "\n### Added\n- a goal that prepares the Maven site\n")
def versions = new File(md, 'VERSIONS.md').text
assert versions.contains('- [LATEST](../)\n- [2.3.x](../2.3.x/)\n')
def gpg = new File(md, 'GPG.md').text
assert gpg.contains('--recv-keys 0xCAFE1234')
assert gpg.contains('`gpg --verify site-prepare-2.3.1.pom.asc site-prepare-2.3.1.pom`')
assert new File(basedir, 'src/site/site_en.xml').text.contains('<item name="2.3.x" href="./" />')
def log = new File(basedir, 'build.log').text
assert log.contains('already contains a VersionBlock for 2.3.1')
assert log.contains('Goal site-prepare disabled via system property configuration.')
