// Stand-in for the migration tool's helper header dpct/dpct.hpp. The real header is the tool
// maker's and cannot be had; this one only gives migrated code's `#include <dpct/dpct.hpp>` and
// the tool's include folder something to find. It declares nothing.
#ifndef DPCT_STAND_IN_DPCT_HPP
#define DPCT_STAND_IN_DPCT_HPP

namespace dpct {
}

#endif
