def log = new File(basedir, 'build.log').text.normalize()
def today = java.time.LocalDate.now().toString()
assert log.contains("Changelog file's preamble is:\n# Changelog\n\n")
assert log.contains("first version block starts at line (0 is the first line): 2")
assert log.contains("The finalized changelog file's first version block is:\n## [1.2.0-SNAPSHOT] - " + today
        + "\nThis release analyzes changelogs.\n\n### Added\n- a goal that analyzes the changelog file\n[INFO]")
assert log.contains("Section Added has valid entries")
assert log.contains("Section Fixed doesn't have valid entries")
assert log.contains("BUILD SUCCESS")
